package com.valrebex.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrebex.R;

/**
 * Utility class used to quickly check and request permissions from an activity.
 * Correctly handles the case where a permission was previously granted or not requested before.
 */
public class PermissionUtil {

    private static final String TAG = PermissionUtil.class.getSimpleName();

    public enum CheckStatus {
        // The permission is granted, no further action is required.
        Granted,
        // A request  for permission has been launched, listen to the result callbacks on the Activity.
        Requested,
        // Explanation required for the user, displayed in a dialog by the caller.
        NeedsExplanation
    }

    /**
     * Returns Granted without prompting when the permission is already held. Otherwise it asks the
     * system, unless a rationale should be shown first and forceRequest is false. In that case the
     * caller must explain and then call again.
     */
    public static CheckStatus checkAndRequestPermission(Activity activity,
                                                        final String permission,
                                                        final int requestCode,
                                                        boolean forceRequest) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // forceRequest skips the rationale branch, so a caller can request again right after
            // showing its own explanation.
            if (forceRequest || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission}, requestCode);
                return CheckStatus.Requested;
            } else {
                Log.d(TAG, "Permission explanation necessary for: " + permission);
                return CheckStatus.NeedsExplanation;
            }
        } else {
            return CheckStatus.Granted;
        }
    }

    /**
     * OK and Cancel share one listener, which must tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static void showPermissionDialog(Activity activity,
                                            DialogInterface.OnClickListener listener,
                                            boolean isMedia) {
        AlertDialog ad = new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_required)
                .setMessage(isMedia ? R.string.permission_required_message_media : R.string.permission_required_message_import_export)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create();
        ad.show();
    }
}
