/*
 * Runs feed refreshes in the background as an Android service, driven by start intents whose
 * action picks a normal or forced refresh, a web cache clear, or a reset of the seen-article
 * marker. startUpdate guards with the static running flag, takes a partial wake lock, persists an
 * in-progress marker and runs runUpdate on a low-priority thread. runUpdate may first sync Feedly
 * subscriptions, then loads each feed, counting new and failed items while updating a progress
 * notification. Its finishing steps are posted to the handler, which clears the flags, shows a
 * summary, stores a report and reschedules the alarm. The persisted marker lets onCreate restart a
 * run that a previous process left unfinished.
 */
package com.valrebex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat.Builder;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.valrebex.feedly.FeedlySyncManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.impl.client.DefaultHttpClient;

import app.feeds.FeedStore;

public class UpdateService extends Service {
	/**
	 * When true, scheduleNextUpdate shows a toast with the chosen delay.
	 */
	private static boolean debugToasts = false;
	/**
	 * Static, so it is shared across instances and read by the static scheduleAutoUpdate.
	 * startUpdate sets it, and the end-of-run steps clear it.
	 */
	static boolean running = false;
	/**
	 * Set by cancelUpdate. The feed loop checks it before each feed, resets it and stops.
	 */
	static boolean cancelled = false;
	/**
	 * Created on the first clearWebCache and kept, so later clears reuse it.
	 */
	private static WebView webView;
	/**
	 * Created lazily by getHttpClient. cancelUpdate shuts down its connections and drops it, so a
	 * later run builds a fresh client.
	 */
	private static DefaultHttpClient httpClient;
	/**
	 * Title and new-item count of the first feed in a run that gained items. The summary
	 * notification names this feed.
	 */
	private String firstFeedTitle;
	private int firstFeedNewCount;

	/**
	 * Count of further feeds that gained items, and their combined new items. The latter is the
	 * third value in the long subtitle.
	 */
	private int otherFeedCount;
	private int otherNewItems;
	/**
	 * Built in the constructor, so it posts to the looper of the thread that creates the service.
	 * runUpdate sends its finishing steps here.
	 */
	Handler handler = null;
	private SharedPreferences prefs;
	/**
	 * Cached preference flags, loaded in onCreate and kept current by prefListener.
	 */
	private boolean ongoingNotification;
	private boolean notifyNewOnly;

	static {
		httpClient = null;
	}

	public UpdateService() {
		super();
		handler = new Handler();
	}

	/**
	 * Runs on the update thread. It resets the per-run summary fields and start time, and gives up
	 * with a 15-minute retry when no usable network exists. Feeds are gathered flat or category by
	 * category. Each feed whose metadata allows auto update is loaded, counted as updated or
	 * failed, and has its favicon fetched. Totals are published under the instance lock, and the
	 * finishing work is posted to the handler.
	 */
	private void runUpdate(boolean forced) {
		firstFeedTitle = null;
		firstFeedNewCount = 0;
		otherNewItems = 0;
		otherFeedCount = 0;

		// saveUpdateReport measures the run duration from this value.
		startTime = System.currentTimeMillis();

		// The Wi-Fi lock is created here but acquired only once a network is confirmed. The
		// finally block releases it only if it is held.
		WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock("ValreBex");
		try {
			// Removes earlier progress and summary notifications, including the previous run's
			// new-articles notification.
			cancelNotifications(this);

			// A forced run ignores the Wi-Fi-only setting. A scheduled run with Wi-Fi-only on
			// passes true, so a mobile-only connection counts as unavailable.
			boolean wifiOnly = (!forced) && Settings.isWifiOnly(this);
			if (!CommonUtil.isNetworkAvailable(this, wifiOnly)) {
				// Offline path: on the handler it sets a retry alarm 15 minutes ahead, clears the
				// running flag and persisted marker, then stops the service.
				Runnable action = new Runnable() {
					public void run() {
						scheduleNextUpdate(DateUtils.MINUTE_IN_MILLIS * 15);
						running = false;
						markUpdateFinished();
						releaseWakeLock();
						stopSelf();
					}
				};
				handler.post(action);
				return;
			}
			wifiLock.acquire();

			if (!wifiOnly) {
				if (!forced && respectTtl) {
					// respect_ttl is read here but not acted upon
				}
			}

			// With Feedly sync on, subscriptions sync before any feed loads. Without a stored
			// token the run ends here and only restores the normal schedule.
			if (Settings.isFeedlySync(this)) {
				if (Settings.getFeedlyAt(this) != null) {
					// The bar sits at 1 of 50 (2%) while the sync runs.
					showProgressNotification(getString(R.string.sync_subs), null, 50, 1);
					new FeedlySyncManager(this).sync();
				} else {
					running = false;
					markUpdateFinished();
					scheduleAutoUpdate(UpdateService.this);
					stopSelf();
					return;
				}
			}

			boolean hideCategories = prefs.getBoolean("hideCategories", false);
			boolean groupByCategory = prefs.getBoolean("groupByCategory", true);

			ArrayList<FeedInfo> selectedFeeds = null;

			// The list is flat, in sortOrder, title order, only when categories are hidden and not
			// grouped. Otherwise feeds are appended per category, in the order getCategoryIds
			// returns, each sorted by sortInCategory, title.
			if (hideCategories && !groupByCategory) {
				selectedFeeds = FeedStore.getFeeds(this, "sortOrder, title");
			} else {
				selectedFeeds = new ArrayList<FeedInfo>();
				ArrayList<Long> categoryIds = FeedStore.getCategoryIds(this, true);
				for (Long id : categoryIds) {
					selectedFeeds.addAll(FeedStore.queryFeeds(this, "sortInCategory, title",
							"" + id.longValue()));
				}
			}

			int total = selectedFeeds.size();
			int failedCount = 0;
			int updatedCount = 0;
			int i = 0;
			int newArticleCount = 0;
			// i counts every feed visited, including skipped ones, so progress shows the position
			// in the whole list. With 10 feeds, the fourth shows 4/10.
			for (FeedInfo fi : selectedFeeds) {
				// Cancellation is noticed only between feeds. The flag is reset so the next run is
				// not cancelled at once, and the normal finish below still runs.
				if (cancelled) {
					cancelled = false;
					break;
				}
				String url = fi.url;
				try {
					FeedMeta meta = FeedMeta.loadMeta(this, url);
					// Feeds with no saved metadata, or with auto update off, are skipped and
					// counted neither as updated nor as failed.
					if (meta != null && !meta.noAutoUpdate) {
						String title = getString(R.string.updating_feed);
						title += " " + (i + 1) + "/" + total;
						showProgressNotification(title, fi.title, total, i + 1);
						Feed feed = new Feed(url);
						// Uses the shared client, which cancelUpdate may shut down mid-run. Any
						// exception thrown for this feed is caught below and counted as a failure.
						feed.loadContent(false, getApplicationContext(), getHttpClient(getApplicationContext()), true);
						if (feed.isSuccess()) {
							updatedCount++;
						}
						if (!feed.isSuccess()) {
							failedCount++;
						} else {
							int newItemCount = feed.mNewItemCount;
							newArticleCount += newItemCount;
							// Example: feeds A (3 new), B (0), C (2), D (4) give firstFeedTitle A,
							// firstFeedNewCount 3, otherFeedCount 2, otherNewItems 6,
							// newArticleCount 9.
							if (newItemCount > 0) {
								if (firstFeedTitle == null) {
									firstFeedNewCount = newItemCount;
									firstFeedTitle = fi.title;
								} else {
									otherFeedCount++;
									otherNewItems += newItemCount;
								}
							}
						}
						FaviconCache.fetchIconAsync(this, url, null);
					}
				} catch (Exception e) {
					Log.e("ValreBex", "Error in automatic update", e);
					failedCount++;
				}
				i++;
			}

			// Widgets are refreshed only when the run found new articles.
			if (newArticleCount > 0) {
				WidgetProvider.updateWidgets(this, null, true);
				com.valrebex.widget.WidgetProvider.refreshAllWidgets(this);
			}
			// Removes the progress notification before the summary is posted.
			cancelNotifications(this);
			// Written under the instance lock, the same lock that showUpdateNotification holds
			// when it reads these totals on the handler thread.
			synchronized (this) {
				this.failedCount = failedCount;
				this.updatedCount = updatedCount;
				this.newArticleCount = newArticleCount;
			}
			// running is cleared before scheduleAutoUpdate because that method does nothing while
			// a run is marked active.
			Runnable action = new Runnable() {
				public void run() {
					running = false;
					markUpdateFinished();
					showUpdateNotification();
					saveUpdateReport();
					scheduleAutoUpdate(UpdateService.this);
					releaseWakeLock();
					stopSelf();
				}
			};
			handler.post(action);
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
			releaseWakeLock();
		}
	}

	/**
	 * Totals of the last run. They are set at the end of runUpdate and read by saveUpdateReport
	 * and showUpdateNotification.
	 */
	private int updatedCount = 0;

	private int failedCount = 0;

	private int newArticleCount = 0;
	/**
	 * Carries the forced choice from startUpdate into the update thread.
	 */
	private boolean forced = false;
	private WakeLock wakeLock = null;
	private Thread updateThread = null;
	long startTime = 0;
	private boolean respectTtl = true;

	/**
	 * Registered in onCreate. notify_updates_ongoing is re-read through Settings; the other two
	 * keys are read directly with default true.
	 */
	private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(android.content.SharedPreferences prefs, String key) {
			if ("notify_updates_ongoing".equals(key)) {
				ongoingNotification = Settings.isOngoingNotificationEnabled(getApplicationContext());
			} else if ("notification_new_only".equals(key)) {
				notifyNewOnly = prefs.getBoolean(key, true);
			} else if ("respect_ttl".equals(key)) {
				respectTtl = prefs.getBoolean(key, true);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from API 26. The progress and new-articles
		// notifications post to this channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		notifyNewOnly = prefs.getBoolean("notification_new_only", true);
		ongoingNotification = Settings.isOngoingNotificationEnabled(this);
		respectTtl = prefs.getBoolean("respect_ttl", true);
		// If update_in_progress is still set while this process has no run going, a non-forced
		// updateAll start is sent to this service.
		if (wasInterrupted()) {
			Log.i("ValreBex", "Looks like update was interrupted. Trying to restart...");
			try {
				Intent msgIntent = new Intent("updateAll", null, getApplicationContext(),
						this.getClass());
				startService(msgIntent);
			} catch (Exception e) {
				Log.e("ValreBex", "Failed to restart interrupted update", e);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		String action = intent.getAction();
		boolean forced;
		if ("updateAll".equals(action)) {
			forced = false;
		} else if ("updateAllForced".equals(action)) {
			forced = true;
		} else if ("requestClearWebCache".equals(action)) {
			scheduleWebCacheClear();
			if (running) {
				return;
			}
			stopSelf(startId);
			return;
		} else if ("doClearWebCache".equals(action)) {
			clearWebCache();
			if (running) {
				return;
			}
			stopSelf(startId);
			return;
		} else if ("resetMessageCount".equals(action)) {
			FeedStore.markLatestArticleSeen(getApplicationContext());
			if (running) {
				return;
			}
			stopSelf(startId);
			return;
		} else {
			return;
		}

		startUpdate(forced);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_REDELIVER_INTENT has the system redeliver the last intent if the process is killed
		// before the start completes.
		return START_REDELIVER_INTENT;
	}

	/**
	 * Cancels any pending updateAll alarm and sets one at now plus delay in wall-clock time,
	 * waking the device. It is used for the 15-minute offline retry.
	 */
	private synchronized void scheduleNextUpdate(long delay) {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent msgIntent = new Intent(this, this.getClass());
		msgIntent.setAction("updateAll");
		PendingIntent msgPendingIntent = PendingIntent.getService(this, 0, msgIntent, 0);
		mgr.cancel(msgPendingIntent);
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, msgPendingIntent);
		if (debugToasts) {
			Toast.makeText(this, "scheduledNext in " + delay + " ms", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancels the pending updateAll alarm and, if auto update is on, sets one at the last update
	 * time plus the interval. It does nothing while a run is active. An interval of 60 adds
	 * 3,600,000 ms; a time already past fires at once.
	 */
	public static void scheduleAutoUpdate(Context context) {
		if (running) {
			return;
		}
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent msgIntent = new Intent(context, UpdateService.class);
		msgIntent.setAction("updateAll");
		PendingIntent msgPendingIntent = PendingIntent.getService(context, 0, msgIntent, 0);
		mgr.cancel(msgPendingIntent);
		boolean enabled = Settings.isUpdateAutoOn(context);
		if (enabled) {
			int intervalMinutes = Settings.getUpdateAutoInterval(context);
			long interval = intervalMinutes * DateUtils.MINUTE_IN_MILLIS;
			long lastUpdateTime = FeedStore.getLastUpdateTimestamp(context);
			mgr.set(AlarmManager.RTC_WAKEUP, lastUpdateTime + interval, msgPendingIntent);
		}
	}

	/**
	 * Schedules a doClearWebCache start one hour ahead on elapsed-realtime, without waking the
	 * device. Each new request pushes that hour back.
	 */
	private void scheduleWebCacheClear() {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent msgIntent = new Intent(this, this.getClass());
		msgIntent.setAction("doClearWebCache");
		PendingIntent msgPendingIntent = PendingIntent.getService(this, 0, msgIntent, 0);
		mgr.cancel(msgPendingIntent);
		mgr.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + DateUtils.HOUR_IN_MILLIS, msgPendingIntent);
	}

	/**
	 * clearCache(true) also deletes the WebView's on-disk cache files.
	 */
	private void clearWebCache() {
		if (webView == null) {
			webView = new WebView(this);
		}
		webView.clearCache(true);
	}

	/**
	 * Returns the shared client, creating it on first use or after cancelUpdate has dropped it.
	 */
	private static DefaultHttpClient getHttpClient(Context context) {
		if (httpClient == null) {
			httpClient = CommonUtil.createHttpClient(context);
		}
		return httpClient;
	}

	private void markUpdateFinished() {
		prefs.edit().putBoolean("update_in_progress", false).commit();
	}

	/**
	 * Committed synchronously before the update thread starts, so a process death mid-run leaves
	 * the marker set for wasInterrupted.
	 */
	private void markUpdateStarted() {
		prefs.edit().putBoolean("update_in_progress", true).commit();
	}

	/**
	 * True when this process has no run going but the persisted marker says one was in progress.
	 */
	private boolean wasInterrupted() {
		return !running && prefs.getBoolean("update_in_progress", false);
	}

	/**
	 * Stores a four-line summary and the finish time. For example, 12 updated, 1 failed and 9 new
	 * give the updated and failed lines, a duration line, then 9 followed by the new-articles
	 * text.
	 */
	private void saveUpdateReport() {
		long now = System.currentTimeMillis();
		long elapsedTime = now - startTime;
		String duration = CommonUtil.formatDuration(elapsedTime);
		String format = "%s: %s\n";
		String messageUpdated = String.format(format, getString(R.string.update_updated), updatedCount);
		String messageFailed = String.format(format, getString(R.string.update_failed), failedCount);
		String messageTime = String.format(format, getString(R.string.update_time), duration);
		String messageNewCount = newArticleCount + " " + getString(R.string.new_articles) + "\n";

		prefs.edit()
				.putString("last_update_status_report", messageUpdated + messageFailed + messageTime + messageNewCount)
				.putLong("last_update_timestamp", now).commit();
	}

	/**
	 * Posts the new-articles notification as id 2 only when the main list is not on screen,
	 * notifyNewOnly is set and the run found new articles.
	 */
	private synchronized void showUpdateNotification() {
		int totalUnseen = FeedStore.countNewArticles(this);

		if (MainApp.isMainListResumed()) {
			return;
		}

		if (notifyNewOnly && newArticleCount > 0) {
			Builder builder = new Builder(this, "valrebex_channel_id").setSmallIcon(R.drawable.status_icon_2);
			builder.setAutoCancel(true);
			if (Settings.isNotificationAlertLight(this)) {
				builder.setDefaults(Notification.DEFAULT_LIGHTS);
			}
			if (Settings.isNotificationAlertSound(this)) {
				String sound = Settings.getNotificationSoundUri(this);
				if (sound != null) {
					builder.setSound(Uri.parse(sound));
				}
			}
			// The badge number is this run's new count, and the title pairs it with the total
			// unread count.
			builder.setNumber(newArticleCount);
			Intent contentIntent = new Intent(this, MainListActivity.class);
			contentIntent.setAction("from_notification");
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingContent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pendingContent);
			int unreadCount = FeedStore.getUnreadCount(this);
			String title = String.format(getString(R.string.notification_format), newArticleCount, unreadCount);
			builder.setContentTitle(title);

			String text;
			String formatShort = getString(R.string.notification_subtitle_short_format);
			String format = getString(R.string.notification_subtitle_format);
			// The long subtitle names the first feed and its count, plus the other feeds' new
			// items or, if there are none, the unseen total. With first 3 and others 6 it passes
			// (title, 3, 6); with no others and 5 unseen, (title, 3, 5). The short form is used
			// only when both are zero.
			if (otherNewItems > 0 || totalUnseen > 0) {
				text = String.format(format, firstFeedTitle, firstFeedNewCount, (otherNewItems > 0 ? otherNewItems : totalUnseen));
			} else {
				text = String.format(formatShort, firstFeedNewCount, firstFeedTitle);
			}
			builder.setContentText(text);
			// Dismissing the notification starts this service with resetMessageCount, which marks
			// the latest article as seen.
			Intent deleteIntent = new Intent("resetMessageCount");
			deleteIntent.setClass(this, UpdateService.class);
			PendingIntent deletePendingIntent = PendingIntent.getService(this, 0, deleteIntent, 0);
			builder.setDeleteIntent(deletePendingIntent);


			NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			nmgr.notify(2, builder.build());
			// The unseen total (articles after the last seen one) grows across runs until
			// dismissal, so nothing needs storing here.
		}
	}

	/**
	 * Sets the flag checked between feeds and removes notifications. It also shuts down the shared
	 * client's connections, which can make a load in progress fail. The next getHttpClient builds
	 * a new client.
	 */
	public static void cancelUpdate(Context context) {
		cancelled = true;
		cancelNotifications(context);
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	/**
	 * Creates the partial wake lock once per service instance. A failure to acquire is only
	 * logged.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valrebex:update");
		}
		try {
			wakeLock.acquire();
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), e.toString());
		}
	}

	private void releaseWakeLock() {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), e.toString());
		}
	}

	/**
	 * Removes all of this app's notifications, both the progress one (id 1) and the summary (id
	 * 2).
	 */
	private static void cancelNotifications(Context context) {
		NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nmgr.cancelAll();
	}

	/**
	 * Synchronized and guarded by running, so an update intent during a run is ignored. The wake
	 * lock and persisted marker are set before the thread starts, and the thread reads forced from
	 * the field.
	 */
	private synchronized void startUpdate(boolean forced) {
		if (running) {
			return;
		}

		running = true;
		acquireWakeLock();
		this.forced = forced;
		updateThread = new Thread() {
			@Override
			public void run() {
				runUpdate(UpdateService.this.forced);
			}
		};
		updateThread.setPriority(Thread.MIN_PRIORITY);
		markUpdateStarted();
		updateThread.start();
	}

	/**
	 * Low-importance channel with no badge, visible on the lock screen. It is created only on API
	 * 26 and later.
	 */
	private void createNotificationChannel() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel = new NotificationChannel("valrebex_channel_id", "Feed update", importance);
		channel.setDescription("Feed update progress");
		channel.setShowBadge(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationManager.createNotificationChannel(channel);
	}

	
	/**
	 * Posts or replaces the ongoing progress notification (id 1) when the ongoing preference is
	 * on; otherwise it clears all notifications. A total of 10 with 4 processed shows a 40% bar.
	 */
	private void showProgressNotification(CharSequence title, CharSequence text, int total, int processed) {
		if (!ongoingNotification) {
			cancelNotifications(UpdateService.this);
			return;
		}
		Intent contentIntent = new Intent(UpdateService.this, MainListActivity.class);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		contentIntent.setAction("from_notification");
		PendingIntent pendingContent = PendingIntent.getActivity(UpdateService.this, 0, contentIntent, 0);
		Builder builder = new Builder(UpdateService.this, "valrebex_channel_id")
				.setSmallIcon(R.drawable.status_icon_2).setChannelId("valrebex_channel_id")
				.setOngoing(true)
				.setContentIntent(pendingContent).setContentTitle(title).setProgress(total, processed, false);
		if (text != null) {
			builder.setContentText(text);
		}
		Notification notification = builder.build();
		NotificationManager nmgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nmgr.notify(1, notification);
	}
}
