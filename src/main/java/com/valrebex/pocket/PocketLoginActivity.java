/*
 * Collects an account name and password, filling the fields with any stored values, and on save
 * checks that both are non-empty before storing them through Settings and finishing with
 * RESULT_OK. Two other buttons open web pages in a browser through ACTION_VIEW. On screens wider
 * than 550 dp the form container is capped at that width.
 */
package com.valrebex.pocket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valrebex.R;
import com.valrebex.Settings;

public class PocketLoginActivity extends Activity {

    EditText userIdField;
    EditText passwordField;

    final View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Both values are trimmed, so input of only spaces counts as empty and surrounding
            // spaces are never stored.
            String userid = userIdField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();

            // -1 means no error, since resource ids are positive. The account name is checked
            // first, so with both fields empty only the login message shows.
            int errorId = -1;
            if (userid.length() == 0) {
                errorId = R.string.login_empty;
            } else if (password.length() == 0) {
                errorId = R.string.password_empty;
            }

            if (errorId >= 0) {
                Toast.makeText(PocketLoginActivity.this, errorId, Toast.LENGTH_SHORT).show();
                return;
            }

            Settings.setRilAccountName(PocketLoginActivity.this, userid);
            Settings.setRilAccountPass(PocketLoginActivity.this, password);
            // Returns the launching intent as the result data, so the caller gets back the extras
            // it sent.
            PocketLoginActivity.this.setResult(RESULT_OK, getIntent());
            finish();
        }
    };

    final View.OnClickListener signupListener = view -> openSignupPage(view);

    private void openSignupPage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://readitlaterlist.com/signup"));
        startActivity(intent);
    }

    final View.OnClickListener learnMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://readitlaterlist.com/about"));
            PocketLoginActivity.this.startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Settings.isDarkTheme(this) ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
        setContentView(R.layout.ril_login);

        // Check screen size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final double density = metrics.density;
        // Converts pixels to dp; for example, 1080 px at density 2.0 gives 540 dp, which is under
        // the limit, so the container keeps its layout width.
        double widthDp = metrics.widthPixels / density;
        if (widthDp > 550) {
            Log.d("PocketLoginActivity", "onCreate: " + widthDp);
            ViewGroup container = findViewById(R.id.pocket_login_container);

            ViewGroup.LayoutParams params = container.getLayoutParams();
            // Turns 550 dp back into pixels; at density 2.0 the container becomes 1100 px wide.
            params.width = (int) (550 * density);
            container.setLayoutParams(params);
        }

        userIdField = findViewById(R.id.entry_userid);
        passwordField = findViewById(R.id.entry_password);

        // Restore values
        userIdField.setText(Settings.getRilAccountName(this));
        passwordField.setText(Settings.getRilAccountPass(this));

        findViewById(R.id.button_save).setOnClickListener(saveListener);
        findViewById(R.id.button_signup).setOnClickListener(signupListener);
        findViewById(R.id.button_learn_more).setOnClickListener(learnMoreListener);
    }
}
