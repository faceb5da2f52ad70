/*
 * Builds a two-button confirmation dialog for deleting the articles in view. The host passes a
 * callback to setOnConfirm before showing it, and onCreateDialog wires that callback to the
 * positive button.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valrebex.R;

/**
 * Asks before the articles in view are deleted. The Runnable given to setOnConfirm runs on the
 * positive button; Cancel only closes the dialog.
 */
public class ConfirmDeleteDialog extends DialogFragment {

    /**
     * Held only in this field, not in the arguments bundle, so a fragment the system recreates
     * starts with it null.
     */
    Runnable onConfirm;

    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_delete_articles)
                .setPositiveButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no callback set, the delete button only closes the dialog.
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
