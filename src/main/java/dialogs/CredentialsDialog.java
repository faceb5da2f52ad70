/*
 * Asks for a username and password, prefilled with given values, and reports the outcome to a
 * listener. newInstance stores the listener, the initial texts and the password flag in fields.
 * onCreateDialog builds the form from those fields. Save then calls onSave with the typed text,
 * and Cancel calls onCancel.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrebex.R;

public class CredentialsDialog extends DialogFragment {

    /**
     * Set only by newInstance and not kept in the arguments bundle; both button callbacks check it
     * for null and do nothing without it.
     */
    CredentialsListener listener;

    String initialUsername;
    String initialPassword;
    boolean showPasswordField;

    public static CredentialsDialog newInstance(CredentialsListener listener, String username,
                                                String password, boolean showPasswordField) {
        CredentialsDialog dialog = new CredentialsDialog();
        dialog.listener = listener;
        dialog.initialUsername = username;
        dialog.initialPassword = password;
        dialog.showPasswordField = showPasswordField;
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View loginView = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_credentials, null);
        final EditText usernameEdit = (EditText) loginView.findViewById(R.id.username_edit);
        usernameEdit.setText(initialUsername);
        final EditText passwordEdit = (EditText) loginView.findViewById(R.id.password_edit);
        passwordEdit.setText(initialPassword);

        ViewGroup container = loginView.findViewById(R.id.container);
        // The password flag is handed, with the form's container, to DialogUtils, which decides
        // the layout.
        DialogUtils.setupContainer(container, showPasswordField);

        // show() is called inside onCreateDialog, so the builder displays the dialog and that same
        // dialog is returned.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login_required_short)
                .setView(loginView)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Text is read when Save is tapped, not when the dialog is built, so
                            // the listener gets the final edits, untrimmed.
                            String newUsername = usernameEdit.getText().toString();
                            String newPassword = passwordEdit.getText().toString();

                            listener.onSave(newUsername, newPassword);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();

        return dialog;
    }

    /**
     * Receives the result of the two buttons; onSave gets both field texts as typed, empty strings
     * included.
     */
    public interface CredentialsListener {
        void onSave(String username, String password);
        void onCancel();
    }
}
