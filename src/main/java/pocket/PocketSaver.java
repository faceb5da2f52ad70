/*
 * Saves a link through the read-later service's add endpoint. save checks the link and the stored
 * credentials; without credentials it starts PocketLoginActivity, and the reader passes the result
 * to handleResult, which runs save again. With credentials it builds the request and starts the
 * send thread only when the network is up.
 */
package pocket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.valrebex.CommonUtil;
import com.valrebex.R;
import com.valrebex.ReaderActivity2;
import com.valrebex.Settings;
import com.valrebex.pocket.PocketLoginActivity;

/**
 * Saves an article's link to the user's read-later account. With no account stored it opens
 * PocketLoginActivity first; the login hands its launching intent back, and handleResult resumes
 * the save from its extras.
 */
public class PocketSaver {

    /**
     * The readers check this request code in onActivityResult and pass RESULT_OK data to
     * handleResult.
     */
    public static final int REQUEST_LOGIN = 555;

    public static void save(final Activity c, CharSequence titleText, final String link) {
        if (link == null) {
            Toast.makeText(c, R.string.invalid_link, Toast.LENGTH_SHORT).show();
            return;
        }

        String username = Settings.getRilAccountName(c);
        String password = Settings.getRilAccountPass(c);
        // Either value missing counts as no account, and nothing is sent.
        if (username == null || password == null) {
            showLogin(c, titleText, link);
            return;
        }
        String apiKey = c.getString(R.string.ril_key);

        // Set after the account check, so the login opened there gets the original, possibly null,
        // title, while the retry callback below gets this placeholder.
        if (titleText == null) {
            titleText = c.getString(R.string.title_unknown);
        }
        final CharSequence title = titleText;
        // Every query value is URL-encoded, so an ampersand in a title or password cannot split
        // the query.
        final String rilUrl = String.format(
                "%s/v2/add?username=%s&password=%s&apikey=%s&url=%s&title=%s",
                Settings.getRilBaseUrl(c),
                Uri.encode(username),
                Uri.encode(password),
                Uri.encode(apiKey),
                Uri.encode(link),
                Uri.encode("" + titleText));

        // The thread is built before the network check; the given callback reopens the login with
        // the same title and link.
        Thread thread = ReaderActivity2.sendToReadItLater(c, rilUrl, () -> showLogin(c, title, link));
        // With no network the thread is never started, and only a toast is shown.
        if (CommonUtil.isNetworkAvailable(c, false)) {
            thread.start();
        } else {
            Toast.makeText(c, R.string.error_network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resumes the save after PocketLoginActivity returned RESULT_OK with its launching intent.
     */
    public static void handleResult(Activity activity, Intent data) {
        // These are the extras showLogin put in, so the save repeats with the same title and link.
        save(activity, data.getCharSequenceExtra("title"), data.getStringExtra("link"));
    }

    private static void showLogin(Activity activity, CharSequence title, String link) {
        Intent intent = new Intent(activity, PocketLoginActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("link", link);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }
}
