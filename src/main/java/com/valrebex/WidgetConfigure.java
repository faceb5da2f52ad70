/*
 * Lets the user pick which feeds a home-screen widget shows and how often it rotates. onCreate
 * takes the widget id from the extras or from a numeric data host, restores the rotation spinner,
 * and loads feeds on a background thread. The checked list is then built on the UI thread, and
 * taps toggle membership in selectedFeeds. Save stores the interval, and with at least one feed
 * chosen it writes url/title pairs under widget_<id>, refreshes that widget, returns RESULT_OK and
 * starts the rotation service.
 */
package com.valrebex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import app.feeds.FeedStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WidgetConfigure extends Activity {

	/**
	 * Remains invalid if neither the extras nor the data supply an id.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	ArrayList<FeedInfo> feeds;
	/**
	 * Toggles the row checkbox and mirrors the new state into selectedFeeds. This relies on feeds
	 * having the same order as the adapter rows.
	 */
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final android.widget.AdapterView<?> parent, final View view, final int position,
		                        long id) {
			CheckBox cb = view.findViewById(R.id.checkbox_selected);
			cb.setChecked(!cb.isChecked());

			final FeedInfo feed = feeds.get(position);
			if (cb.isChecked()) {
				selectedFeeds.add(feed);
			} else {
				selectedFeeds.remove(feed);
			}
		}
	};
	/**
	 * Membership depends on FeedInfo's equals and hashCode. The whole set is replaced when the
	 * saved selection finishes loading.
	 */
	HashSet<FeedInfo> selectedFeeds = new HashSet<FeedInfo>();
	/**
	 * The interval is saved even with no feed selected; the activity then stays open and shows a
	 * prompt.
	 */
	View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			saveRotateInterval();
			if (selectedFeeds.size() > 0) {
				saveWidgetConfig();
				finish();
			} else {
				Toast.makeText(WidgetConfigure.this, R.string.please_select_feed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Saved data alternates url and title, so only even indexes are collected as URLs; [u1, T1,
	 * u2, T2] gives {u1, u2}. Feeds with a null URL are never preselected.
	 */
	private void loadFeedSelection() {
		new Thread() {
			@Override
			public void run() {
				ArrayList<FeedInfo> feeds = FeedStore.getFeeds(WidgetConfigure.this, "title");
				String[] feedData = FeedStore.readUriList("widget_" + widgetId, WidgetConfigure.this);
				HashSet<String> feedUrls = new HashSet<String>();
				for (int i = 0; feedData != null && i < feedData.length; i = i + 2) {
					feedUrls.add(feedData[i]);
				}
				final HashSet<FeedInfo> selected = new HashSet<FeedInfo>();
				for (FeedInfo info : feeds) {
					String url = info.url;
					if (url == null) {
						continue;
					}
					if (feedUrls.contains(url)) {
						selected.add(info);
					}
				}
				final ArrayList<FeedInfo> loadedFeeds = feeds;
				// The fields the list code reads are assigned only on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						WidgetConfigure.this.feeds = loadedFeeds;
						selectedFeeds = selected;
						populateFeedList();
					}
				});
			}
		}.start();

	}

	/**
	 * Stores the chosen rotation in milliseconds, so a value string of 30 becomes 30000. The
	 * selected position must index into the values array, and that entry must parse as a long.
	 */
	private long saveRotateInterval() {
		int index = rotateIntervalSpinner.getSelectedItemPosition();
		String[] values = getResources().getStringArray(R.array.widget_rotation_interval_values);
		long interval = DateUtils.SECOND_IN_MILLIS * Long.parseLong(values[index]);
		CommonUtil.getPreferences(this).edit().putLong("widget_rotate_interval", interval)
				.commit();
		Log.d("ValreBex", "New widget rotate interval: " + interval);
		return interval;
	}

	private void populateFeedList() {
		FeedSelectAdapter<FeedInfo> adapter = new FeedSelectAdapter<FeedInfo>(WidgetConfigure.this,
				R.layout.widget_configure_item, R.id.label, feeds);
		ListView feedListView = findViewById(R.id.widget_feed_selector);
		feedListView.setAdapter(adapter);
		feedListView.setOnItemClickListener(itemClickListener);
		Button saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(saveClickListener);
		findViewById(R.id.config_items).setVisibility(View.VISIBLE);
		findViewById(R.id.progress).setVisibility(View.INVISIBLE);
	}

	/**
	 * Writes the selection as alternating url/title entries in HashSet iteration order, then
	 * redraws the widget on a background task.
	 */
	protected void saveWidgetConfig() {
		String[] feedData = new String[selectedFeeds.size() * 2];
		int index = 0;
		for (FeedInfo feed : selectedFeeds) {
			feedData[index++] = feed.url;
			feedData[index++] = feed.title;
		}
		FeedStore.saveUriList(WidgetConfigure.this, "widget_" + widgetId, feedData);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				WidgetProvider.updateWidget(WidgetConfigure.this, appWidgetManager, widgetId);
				return null;
			}
		};
		updateTask.execute();
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// RESULT_OK makes the launcher keep the widget. onCreate set RESULT_CANCELED first, so
		// leaving without saving does not add it.
		setResult(RESULT_OK, resultValue);
		WidgetRotateService.start(getApplicationContext());
	}

	Spinner rotateIntervalSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_configure);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (intent.getData() != null) {
			try {
				// A data URI whose host parses as an int overrides the extra; any other host is
				// ignored.
				widgetId = Integer.parseInt(intent.getData().getHost());
			} catch (RuntimeException e) {
				// continue
			}
		}
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		Log.d("ValreBex", "Configure widgetId=" + widgetId);
		rotateIntervalSpinner = findViewById(R.id.widget_rotate_interval);
		restoreRotateInterval();
		loadFeedSelection();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		finish();
	}

	/**
	 * With no saved interval, index 5 is selected. Otherwise the entry whose seconds value times
	 * 1000 equals the stored value is chosen; if none matches, the spinner is left unchanged.
	 */
	void restoreRotateInterval() {
		long interval = CommonUtil.getPreferences(this).getLong("widget_rotate_interval", -1);
		if (-1 == interval) {
			rotateIntervalSpinner.setSelection(5);
			return;
		}
		String[] values = getResources().getStringArray(R.array.widget_rotation_interval_values);
		for (int i = 0; i < values.length; i++) {
			long value = DateUtils.SECOND_IN_MILLIS * Long.parseLong(values[i]);
			if (interval == value) {
				rotateIntervalSpinner.setSelection(i);
			}
		}
	}

	/**
	 * Each row is checked from selectedFeeds and shows the cached favicon, or a placeholder. It
	 * reads the outer feeds list by position, the same list passed to the adapter.
	 */
	class FeedSelectAdapter<T> extends ArrayAdapter<T> {
		Context context;

		public FeedSelectAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = super.getView(position, convertView, parent);
			CheckBox cb = rootView.findViewById(R.id.checkbox_selected);
			FeedInfo feed = feeds.get(position);
			cb.setChecked(selectedFeeds.contains(feed));

			ImageView iconView = rootView.findViewById(R.id.icon);
			Bitmap bitmap = FaviconCache.getCachedIcon(context, feed.url);
			if (bitmap != null) {
				iconView.setImageBitmap(bitmap);
			} else {
				iconView.setImageResource(R.drawable.placeholder_icon);
			}
			return rootView;
		}

	}

}
