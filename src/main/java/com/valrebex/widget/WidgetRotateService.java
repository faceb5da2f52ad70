package com.valrebex.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valrebex.Settings;

import app.feeds.FeedStore;

import java.util.Iterator;

/**
 * Service called periodically by an alarm. It rotates all widgets that we
 * manage and reschedules the next rotation. It also accepts intents that
 * update a single widget.
 */

public class WidgetRotateService extends IntentService {

	public WidgetRotateService() {
		super("WidgetRotateService");
	}

	/**
	 * Updates the single widget contained in the given intent's URI.
	 */
	private void updateWidgetFromIntent(Intent intent) {
		if (intent.getDataString() != null) {
			Uri uri = intent.getData();
			// The URI host carries the widget id; a non-numeric host throws NumberFormatException.
			int appWidgetId = Integer.parseInt(uri.getHost());
			// Only the path "/next" advances the widget; any other path just refreshes it.
			boolean rotate = "/next".equals(uri.getPath());
			if (rotate) WidgetProvider.rotateFeed(this, appWidgetId, true);
			else WidgetProvider.updateWidget(this, appWidgetId);
			// Resets the rotation timer.
			scheduleNextRotation(this);
		}
	}

	/**
	 * Starts the service, which will rotate all widgets and reschedule the next
	 * rotation.
	 */
	public static void startRotation(Context context) {
		context.startService(new Intent(context, WidgetRotateService.class));
	}

	/**
	 * Cancels any pending rotation and, if a positive rotation interval is
	 * configured, schedules the next one.
	 */
	public static void scheduleNextRotation(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, WidgetRotateService.class);
		// Built identically on every call, so cancel matches the alarm set by any earlier call.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, 0);
		am.cancel(pendingIntent);
		long rotationInterval = Settings.getRotationInterval(context);
		
		// A zero or negative interval leaves no alarm, so rotation stops.
		if (rotationInterval > 0) {
		  // RTC does not wake the device; the alarm is delivered at the next wake after the time
		  // passes.
		  am.set(AlarmManager.RTC, System.currentTimeMillis() + rotationInterval,
	          pendingIntent);
		}
	}

	/**
	 * @return false if there are no stored preferences or rotating failed,
	 *         true otherwise.
	 */
	boolean rotateAllWidgets() {
		try {
			AppWidgetManager mgr = AppWidgetManager.getInstance(this);
			Iterator<String> iterator = FeedStore.getPrefs(this).getAll().keySet().iterator();
			// Empty preferences return false, so onHandleIntent schedules no next rotation.
			if (!iterator.hasNext()) {
				return false;
			}
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (key.startsWith("widget_")
						&& FeedStore.readUriList(key, this) != null) {
					// "widget_" is 7 characters, so "widget_42" yields id 42.
					WidgetProvider.rotateFeed(this, Integer.parseInt(key
							.substring(7)), true);
				}
			}
			return true;
		} catch (RuntimeException rex) {
			Log.e("CommonUtil", "Error rotating widgets", rex);
			return false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("WidgetRotateService", "onHandleIntent: intent=" + intent);
		if (intent.getData() != null) {
			updateWidgetFromIntent(intent);
		} else {
			if (!rotateAllWidgets()) {
				// On failure no new alarm is set.
				return;
			}
		}
		scheduleNextRotation(this);
	}

}
