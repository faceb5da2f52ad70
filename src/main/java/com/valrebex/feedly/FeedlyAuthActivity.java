/*
 * Runs the Feedly OAuth sign-in. It builds an authorization URL with a random state saved in this
 * activity's preferences, then opens it in an embedded WebView or an external browser. A redirect
 * URI reaches handleRedirectUri in one of three ways: the WebView sees it, it arrives as an
 * ACTION_VIEW intent, or the user types it in. handleRedirectUri checks the state and starts
 * ExchangeTokenTask. The task trades the code for tokens on a background thread, stores tokens,
 * expiry, email and user ID in Settings, then sets the activity result and finishes. The activity
 * and the task share one DefaultHttpClient, which getHttpClient creates lazily.
 */
package com.valrebex.feedly;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.valrebex.R;
import com.valrebex.Settings;
import com.valrebex.CommonUtil;
import com.valrebex.updates.UpdateWorker;

import model.FeedlyProfile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class FeedlyAuthActivity extends androidx.appcompat.app.AppCompatActivity {
	
	/**
	 * Exchanges the authorization code off the main thread. onPreExecute gets the shared client on
	 * the UI thread, doInBackground does the network work, and onPostExecute reports the outcome
	 * and closes the activity. It must be executed with exactly one argument, the code.
	 */
	class ExchangeTokenTask extends AsyncTask<String, Void, String> { 
        /**
         * Set in onPreExecute from getHttpClient, so it is the same instance as the activity's
         * httpClient field.
         */
        DefaultHttpClient httpClient;
		
		/** Retrieves auth token using the code extracted from the redirect Uri.
		 * 
		 * @param params
		 * 			A single-member array of strings, where the first element is the code to be exchanged for access tokens.
		 * @return
		 * 			The Feedly user ID of the user who authorized this app; <code>null</code> on an error response
		 * 			or if the request could not be made.
		 */
		protected String requestTokens(String... params) {
			// send token request and parse response
			String code = params[0];
			// The token endpoint sits under the configurable base URL from Settings, while
			// buildAuthUrl always uses a fixed host.
			HttpPost httpPost= new HttpPost(Settings.getFeedlyBaseUrl(getApplicationContext()) + "/v3/auth/token");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("code", code)); 
			nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			nameValuePairs.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
			// In OAuth, redirect_uri must match the value sent with the authorization request
			// built in buildAuthUrl.
			nameValuePairs.add(new BasicNameValuePair("redirect_uri", "https://oauth-callback.example/feedly_auth"));
			nameValuePairs.add(new BasicNameValuePair("state", "obtain_tokens"));
			nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e("FeedlyAuthActivity", "Error encoding params", e);
			}
			try {
				HttpResponse response = httpClient.execute(httpPost);
				int responseCode = response.getStatusLine().getStatusCode();
				// Any status other than 200 returns null, which handleResult treats as a failed
				// login.
				if (responseCode == HttpStatus.SC_OK) {
					String accessToken = null;
					String refreshToken = null;
					
					// If a field is missing from the JSON, the values after it are not saved, but
					// the profile request below still runs.
					try {
						JSONObject json = FeedSearchClient.parseJsonResponse(response);
						accessToken = json.getString("access_token");
						refreshToken = json.getString("refresh_token");
						String expiresIn = json.getString("expires_in");
						Context context = FeedlyAuthActivity.this.getApplicationContext();
						Settings.setFeedlyAt(context, accessToken);
						Settings.setFeedlyRt(context, refreshToken);
						
						// Configure expiry date
						long now = System.currentTimeMillis();
						// expires_in is in seconds. For example, "3600" gives now plus 3,600,000
						// ms, one hour ahead. SECOND_IN_MILLIS is a long, so the product is
						// computed in long arithmetic.
						long expiryDate = now + (Integer.parseInt(expiresIn) * DateUtils.SECOND_IN_MILLIS);
						Settings.setFeedlyAtEx(context, expiryDate);
						
					} catch (JSONException e) {
						Log.e("FeedlyAuthActivity", "JSON parsing error: "+e.getLocalizedMessage());
					}
					
					// Get the user's profile from Feedly
					Context context = FeedlyAuthActivity.this.getApplicationContext();
					// Uses the activity's httpClient, which is the same instance this task took in
					// onPreExecute.
					FeedlyProfile feedlyProfile = new FeedSearchClient(getApplicationContext(), FeedlyAuthActivity.this.httpClient).getProfile();
					if(feedlyProfile != null) {
						Settings.setFeedlyEmail(context, feedlyProfile.email);		// Save their email
						Settings.setFeedlyId(context, feedlyProfile.id);		// Save their user ID
					} else {
						Log.e("FeedlyAuthActivity", "Error getting user's Feedly profile!");
					}
					// The profile ID is the only success signal, so stored tokens without a
					// profile still count as a failure.
					return feedlyProfile != null ? feedlyProfile.id : null;
					
				} else {
					Log.e("FeedlyAuthActivity", "Error response trying to get auth_token: " + response.getStatusLine());
					return null;
				}
				
			} catch (ClientProtocolException e) {
				Log.e("FeedlyAuthActivity", "Error getting tokens", e);
			} catch (IOException e) {
				Log.e("FeedlyAuthActivity", "Error getting tokens", e);
			}
			return null;
		}
		
		
		/** Manages success or failure after receiving a response from the token request. May cause
		 * the update service to be started.
		 * 
		 * @param feedlyId
		 * 			The user ID string returned from making the auth token retrieval request. May be <code>null</code>
		 * 			if the ID couldn't be obtained.
		 */
		protected void handleResult(String feedlyId) {
			int result;
			Context context = getApplicationContext();
			// A single update is queued only on success, and only when automatic updates are
			// enabled in Settings.
			if(feedlyId != null) {
				if(Settings.isUpdateAutoOn(context)) UpdateWorker.enqueueSingleUpdate(context);
				result = Activity.RESULT_OK;
			} else {
				result = Activity.RESULT_FIRST_USER;
			}
			FeedlyAuthActivity.this.setResult(result);
			// The toast appears only when no activity started this one for a result; a calling
			// activity gets the result code instead.
			if(getCallingActivity() == null) Toast.makeText(context, feedlyId != null ? R.string.toast_feedly_success : R.string.toast_feedly_failed, Toast.LENGTH_LONG).show();
			// Drops only the task's reference; the activity's field still holds the client for
			// later use.
			httpClient = null;
			FeedlyAuthActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			httpClient = getHttpClient(getApplicationContext());
		}

		@Override
		protected String doInBackground(String... params) {
			return requestTokens(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

    }
	
	WebView webView;
	ProgressBar webProgressBar;
	EditText urlInput;
	TextView titleText;
	TextView bodyText1;
	TextView bodyText2;
	Button nextButton;
	ProgressBar progressBar;
	DefaultHttpClient httpClient;
	
	/** Constructs the full URL used to initiate authorization for accessing a
	 * user's Feedly account from this app. Its random state is kept, so that
	 * handleRedirectUri takes a code only from the redirect that answers this request.
	 * 
	 * @return
	 * 			String containing the full Feedly authorization URI.
	 */
	String buildAuthUrl() {
		// Each call replaces the saved state, so only the most recent authorization request can
		// complete. commit writes synchronously, so the value is in place before the page or
		// browser opens.
		String state = UUID.randomUUID().toString();
		getPreferences(MODE_PRIVATE).edit().putString("auth_state", state).commit();
		// The redirect URI and scope are percent-encoded because they are embedded as query
		// values.
		String encodedRedirectUri = Uri.encode("https://oauth-callback.example/feedly_auth");
		String encodedScope = Uri.encode("https://cloud.feedly.com/subscriptions");
		return "https://cloud.feedly.com/v3/auth/auth?response_type=code&client_id="+"YOUR_CLIENT_ID"+
			"&redirect_uri="+encodedRedirectUri+"&scope="+encodedScope+"&state="+state;
	}
	
	/** Gets an appropriate HTTP client for interacting with the Feedly API from the provider,
	 * creating one if none exists yet.
	 * 
	 * @param context
	 * 			The current Application context.
	 * @return
	 * 			An instance of DefaultHttpClient
	 */
	DefaultHttpClient getHttpClient(Context context) {
		// Created on first use and then reused for every later request from this activity and its
		// task.
		if(httpClient == null) httpClient = CommonUtil.createHttpClient(context);
		return httpClient;
	}
	
	/** Handles a redirect Uri from one of the authorization requests, parsing the URI appropriately
	 * and dispatching a token retrieval request if appropriate.
	 * 
	 * @param uri
	 * 			The parsed Uri encountered from the redirect.
	 */
	void handleRedirectUri(Uri uri) {
		
		// URIs for any other host return without finishing, so the activity stays open.
		if(!"oauth-callback.example".equals(uri.getHost())) return;
		
		String authCode = uri.getQueryParameter("code");
		String state = getPreferences(MODE_PRIVATE).getString("auth_state", null);
		// The code is accepted only when a state was saved and the redirect echoes it exactly. A
		// missing or mismatched state falls through to the error path.
		if(authCode != null && state != null && state.equals(uri.getQueryParameter("state"))) {
			// Any space in the decoded code is turned back into '+'; for example, "ab c" becomes
			// "ab+c".
			authCode = authCode.replaceAll(" ", "+");
			// Returning here keeps the activity open until handleResult finishes it.
			new ExchangeTokenTask().execute(authCode);
			return;
		}
		
		String error = uri.getQueryParameter("error");
		if(error != null) {
			Toast.makeText(getApplicationContext(), getString(R.string.feedly_login_error_text)+": "+error, Toast.LENGTH_LONG).show();
		}
		
		// Reached on a provider error, a state mismatch or a redirect without a code. No result is
		// set, so a caller sees the default cancelled result.
		finish();
		
	}
	
	void submitUrl() {
		// Any exception from parsing or handling the typed URL is caught and shown as a toast, and
		// the screen stays open for another try.
		try {
			handleRedirectUri(Uri.parse(urlInput.getText().toString()));
		} catch(Exception e) {
			Toast.makeText(this, "URL validation failed. Please try again.", Toast.LENGTH_LONG).show();
		}
	}
	
	/** Processes the Intent and takes appropriate action based on its type.
	 */
	void processIntent() {
		
		// Determine how to start based on the Intent action
		if(getIntent() == null) return;
		
		// processIntent runs from onCreate and again from onNewIntent, so the same activity can
		// start a login and later receive its redirect.
		String action = getIntent().getAction();
		Intent intent;
		Uri data;
		
		if("com.valrebex.action.FEEDLY_LOGIN".equals(action)) {
		
			// Replaces the onCreate layout with the WebView frame, so the URL field and Next
			// button are no longer shown.
			startWebLogin();
			
		} else if("com.valrebex.action.FEEDLY_EXT_LOGIN".equals(action)) {
			
			// This screen keeps its URL field and Next button, through which a redirect URL can be
			// entered by hand.
			launchExternalLogin();
			
		} else if(Intent.ACTION_VIEW.equals(action)) {
			intent = getIntent();
			data = intent.getData();
			// An ACTION_VIEW intent carries the redirect URI as its data; with no data, only the
			// progress view below is shown.
			if(data != null) handleRedirectUri(data);
			// Switches the screen to a progress state while the exchange runs.
			progressBar.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			titleText.setText("Logging into Feedly");
			bodyText1.setVisibility(View.GONE);
			bodyText2.setVisibility(View.GONE);
			urlInput.setVisibility(View.GONE);
		}
		
	}
	
	/** Launches the external browser to perform authorization with Feedly.
	 */
	void launchExternalLogin() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildAuthUrl()));
		startActivity(intent);
	}
	
	/** Loads the Feedly authorization URL in the embedded WebView.
	 */
	void startWebLogin() {
		
		setContentView(R.layout.web_frame);
		webView = findViewById(R.id.web_view);
		webProgressBar = findViewById(R.id.progress_large);
		
		String url = buildAuthUrl();
		WebSettings settings = webView.getSettings();
		// The Feedly login page is loaded with JavaScript enabled.
		settings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() { 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Let the WebView load every URL itself
				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Hide the progress bar on error
				super.onReceivedError(view, errorCode, description, failingUrl);
				webProgressBar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hide the progress bar once the page has loaded
				super.onPageFinished(view, url);
				webProgressBar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Show progress bar as we await results
				super.onPageStarted(view, url, favicon);
				webProgressBar.setVisibility(View.VISIBLE);
				
				Uri uri = Uri.parse(url);
				// The redirect is caught as soon as it begins to load, so the code is read from
				// the URL itself rather than from that page's content.
				if("oauth-callback.example".equals(uri.getHost())) {
					handleRedirectUri(uri);
				}
				
			}
			
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so that the inflated views use it.
		setTheme(R.style.AppTheme_Base);
		setContentView(R.layout.feedly_auth);
		urlInput = findViewById(R.id.text_url);
		urlInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		urlInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
		// Any editor action, not only Done, submits the URL, and returning true consumes the
		// event.
		urlInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				submitUrl();
				return true;
			}
		});
		titleText = findViewById(R.id.text_title);
		bodyText1 = findViewById(R.id.text_body_1);
		bodyText2 = findViewById(R.id.text_body_2);
		nextButton = findViewById(R.id.button_next);
		progressBar = findViewById(R.id.progressBar);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitUrl();
			}
		});
		// Runs last because the ACTION_VIEW branch uses the views found above.
		processIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes processIntent read the new intent rather than the one that started the
		// activity.
		setIntent(intent);
		processIntent();
	}
	
}
