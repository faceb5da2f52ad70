/*
 * Runs the first-launch setup screen. Picking a radio option and pressing next either opens the
 * main list with or without default feeds, or starts the Feedly login and waits for it to finish.
 * Each completed path sets Provider.databaseSeeded, marks the intro as shown and finishes this
 * activity. A restore button picks an XML backup and passes it to
 * BackupRestoreActivity.startRestore along with this class's single-thread executor and
 * main-thread handler. The handler shows or hides the progress overlay, or moves on to the main
 * list.
 */
package com.valrebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SetupActivity extends Activity {
	
	static final String TAG = "SetupActivity";

	final View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// If no option is checked, none of the branches match and the click does nothing;
			// onSetupOptionChanged keeps the button enabled only when an option is checked.
			int checkedId = setupOptions.getCheckedRadioButtonId();
			if (checkedId == R.id.button_default_feeds) {
				startWithDefaultFeeds();
			} else if (checkedId == R.id.button_no_feeds) {
				startWithoutFeeds();
			} else if (checkedId == R.id.button_with_feedly) {
				// Set this here so that our feedly import attempt, if
				// successful, won't be overwritten when the provider
				// initializes.
				Provider.databaseSeeded = true;
				startActivityForResult(new Intent("com.valrebex.action.FEEDLY_EXT_LOGIN"), 2);
				// The flag lets onResume detect a login that finished without a usable result
				// arriving, and it is saved across recreation in onSaveInstanceState.
				feedlyAuthRequested = true;
			}
		}
	};
	
	RadioGroup setupOptions;
	Button nextButton;
	TextView termsView;
	TextView restoreButton;
	Button cancelButton;

	boolean feedlyAuthRequested;

	View progressOverlay;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Bound to the main looper so messages sent from the restore thread change views on the UI
	 * thread. Message 1 shows the overlay, 0 hides it, and 2 opens the main list and finishes this
	 * activity.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showProgress();
			} else if (msg.what == 0) {
				hideProgress();
			} else if (msg.what == 2) {
				Context context = getApplicationContext();
				Intent newIntent = new Intent(context, MainListActivity.class);
				startActivity(newIntent);
				finish();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Differs from startWithDefaultFeeds only in setting Provider.databaseSeeded to true instead
	 * of false.
	 */
	void startWithoutFeeds() {
		Provider.databaseSeeded = true;
		Context context = getApplicationContext();
		Settings.setShowedIntro(context);
		Intent mainActivity = new Intent(context, MainListActivity.class);
		startActivity(mainActivity);
		finish();
	}
	
	void startWithDefaultFeeds() {
		Provider.databaseSeeded = false;
		Context context = getApplicationContext();
		Settings.setShowedIntro(context);
		Intent mainActivity = new Intent(context, MainListActivity.class);
		startActivity(mainActivity);
		finish();
	}
	
	void hideProgress() {
		progressOverlay.setVisibility(View.GONE);
	}
	
	void showProgress() {
		progressOverlay.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// onRestoreClick picks the backup document under this request code.
		if (requestCode == BackupRestoreActivity.REQUEST_RESTORE_RESULT) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: restoring from URL: " + data.getData());
                BackupRestoreActivity.startRestore(data.getData(), this, executor, handler);
            } else {
                Log.d(TAG, "onActivityResult: Restore action canceled");
            }
        }

		// Code 2 is the result of a feedly auth attempt
		if (requestCode == 2) {
			if (resultCode==RESULT_OK) {
				// An OK result without a stored Feedly id leaves this screen open with
				// feedlyAuthRequested still true, so onResume checks again.
				if (Settings.getFeedlyId(this) != null) {
					Provider.databaseSeeded = true;
					// Clearing the flag keeps onResume, which runs after this callback, from
					// opening the main list a second time.
					feedlyAuthRequested = false;

					Toast.makeText(this, R.string.toast_feedly_success, Toast.LENGTH_SHORT).show();
					Settings.setFeedlySync(this, true);
					Settings.setShowedIntro(this);
					Intent mainActivity = new Intent(this, MainListActivity.class);
					startActivity(mainActivity);
					finish();

				}

			} else if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "Feedly auth cancel received");

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.isDarkTheme(this) ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_activity);
		getActionBar().hide();
		setTitle(R.string.welcome_to);

		// Restored from the saved state so that a login started before the activity was recreated
		// is still detected in onResume.
		feedlyAuthRequested = savedInstanceState != null && savedInstanceState.getBoolean("feedlyAuthRequested");

		progressOverlay = findViewById(R.id.progress_overlay);

		nextButton = findViewById(R.id.button_next);
		nextButton.setOnClickListener(nextClickListener);

		setupOptions = findViewById(R.id.radio_group_setup);
		// The next button is only enabled once an option is checked.
		setupOptions.setOnCheckedChangeListener(this::onSetupOptionChanged);

		termsView = findViewById(R.id.button_view_terms);
		termsView.setOnClickListener(this::onViewTermsClick);

		cancelButton = findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this::onCancelClick);

		restoreButton = findViewById(R.id.button_restore);
		restoreButton.setOnClickListener(this::onRestoreClick);

		// Writes the current versionCode each time this screen is created.
		Settings.recordLastSeenVersion(this);
	}

	private void onRestoreClick(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        startActivityForResult(intent, BackupRestoreActivity.REQUEST_RESTORE_RESULT);
	}
	
	private void onSetupOptionChanged(RadioGroup group, int checkedId) {
		nextButton.setEnabled(checkedId != View.NO_ID);
	}
	
	private void onViewTermsClick(View view) {
		DialogFactory.showDialog(this, 6);
	}
	
	private void onCancelClick(View view) {
		finish(); // quit this activity without launching others
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogFactory.createDialog(this, id, Settings.isDarkTheme(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the main list only if a login was started here and a Feedly id has since been
		// stored.
		if (feedlyAuthRequested && Settings.getFeedlyId(this) != null) {
			Toast.makeText(this, "Feedly login successful!", Toast.LENGTH_SHORT).show();
			Settings.setFeedlySync(this, true);
			Settings.setShowedIntro(this);
			Intent mainActivity = new Intent(this, MainListActivity.class);
			startActivity(mainActivity);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A restore already started still runs to its end; the thread ends after it.
		executor.shutdown();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putBoolean("feedlyAuthRequested", feedlyAuthRequested);
	}

}
