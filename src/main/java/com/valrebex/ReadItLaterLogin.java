/*
 * Lets the user enter account credentials, saves them through Settings and reports the outcome to
 * the caller as the activity result. Two further buttons open web pages in a browser.
 */
package com.valrebex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class ReadItLaterLogin extends Activity {

    EditText userIdField;
    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ril_login);

        userIdField = findViewById(R.id.entry_userid);
        passwordField = findViewById(R.id.entry_password);

        // The fields start out with the stored values, so reopening the screen shows the current
        // account.
        userIdField.setText(Settings.getRilAccountName(this));
        passwordField.setText(Settings.getRilAccountPass(this));

        final View loginButton = findViewById(R.id.button_save);
        loginButton.setOnClickListener(saveClickListener);

        final View cancelButton = findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(cancelClickListener);

        final View signUpButton = findViewById(R.id.button_signup);
        signUpButton.setOnClickListener(signUpClickListener);

        final View learnMoreButton = findViewById(R.id.button_learn_more);
        learnMoreButton.setOnClickListener(learnMoreClickListener);
    }

    /**
     * Both inputs are trimmed and the user id is checked first, so with both fields empty only the
     * login message shows. Nothing is stored unless both values are non-empty.
     */
    final View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String userId = userIdField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            if (userId.length() == 0) {
                Toast.makeText(ReadItLaterLogin.this, R.string.login_empty, Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(ReadItLaterLogin.this, R.string.password_empty, Toast.LENGTH_SHORT).show();
            } else {
                Settings.setRilAccountName(ReadItLaterLogin.this, userId);
                Settings.setRilAccountPass(ReadItLaterLogin.this, password);

                // RESULT_OK tells the caller that new credentials were stored before the screen
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Leaves the stored credentials unchanged and reports RESULT_CANCELED to the caller.
     */
    final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Opens the sign-up page in whatever app handles the view intent; this screen stays
     * underneath, so the user can come back and log in.
     */
    final View.OnClickListener signUpClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://readitlaterlist.com/signup"));
            startActivity(i);
        }
    };

    final View.OnClickListener learnMoreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://readitlaterlist.com/"));
            startActivity(i);
        }
    };
}
