package pocket;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.valrebex.CommonUtil;
import com.valrebex.R;
import com.valrebex.Settings;
import com.valrebex.pocket.PocketLoginActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParamBean;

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
    static final int REQUEST_LOGIN = 555;

    public static void save(final Activity c, CharSequence titleText, final String link) {
        if (link == null) {
            Toast.makeText(c, R.string.invalid_link, Toast.LENGTH_SHORT).show();
            return;
        }

        String username = Settings.getRilAccountName(c);
        String password = Settings.getRilAccountPass(c);
        if (username == null || password == null) {
            showLogin(c, titleText, link);
            return;
        }
        String apiKey = c.getString(R.string.ril_key);

        if (titleText == null) {
            titleText = c.getString(R.string.title_unknown);
        }
        final CharSequence title = titleText;
        final String rilUrl = String.format(
                "%s/v2/add?username=%s&password=%s&apikey=%s&url=%s&title=%s",
                Settings.getRilBaseUrl(c),
                Uri.encode(username),
                Uri.encode(password),
                Uri.encode(apiKey),
                Uri.encode(link),
                Uri.encode("" + titleText));

        Thread thread = new Thread() {
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();

                HttpConnectionParamBean params = new HttpConnectionParamBean(client.getParams());

                params.setSoTimeout(20000);
                params.setConnectionTimeout(20000);

                HttpGet get = new HttpGet(rilUrl);
                try {
                    HttpResponse response = client.execute(get);
                    final int statusCode = response.getStatusLine().getStatusCode();
                    String status;
                    switch (statusCode) {
                        case 200:
                            status = c.getString(R.string.ril_success);
                            break;
                        case 503:
                            status = c.getString(R.string.ril_server_down);
                            break;
                        case 403:
                            status = c.getString(R.string.ril_limit_exceeded);
                            break;
                        case 400:
                            status = c.getString(R.string.ril_bad_request);
                            break;
                        case 401:
                            status = c.getString(R.string.ril_bad_login);
                            break;
                        default:
                            status = c.getString(R.string.ril_error, statusCode + "");
                    }
                    final String finalStatus = status;
                    c.runOnUiThread(() -> {
                        if (!c.isFinishing()) {
                            Toast.makeText(c, finalStatus, Toast.LENGTH_LONG).show();
                            if (statusCode == 401) {
                                showLogin(c, title, link);
                            }
                        }
                    });
                } catch (final Exception e) {
                    Log.e("PocketSaver", "Error saving link for later", e);
                    c.runOnUiThread(() -> {
                        if (!c.isFinishing()) {
                            Toast.makeText(c, c.getString(R.string.ril_error, e.getLocalizedMessage()),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        };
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
        save(activity, data.getCharSequenceExtra("title"), data.getStringExtra("link"));
    }

    private static void showLogin(Activity activity, CharSequence title, String link) {
        Intent intent = new Intent(activity, PocketLoginActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("link", link);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }
}
