/*
 * Downloads media files in background threads into the shared Downloads folder and reports
 * progress through notifications and registered listeners. startDownload packs the URL, expected
 * size, file name and a target intent into a service intent; onStartCommand records the start id
 * and hands the intent to downloadMedia. downloadMedia checks storage and input, bumps a shared
 * counter and starts one thread per download. Each thread publishes a DownloadItem into a static
 * map keyed by URL, with listeners told on the handler's thread. When the last active download
 * ends, the service stops itself with the latest start id.
 */
package com.valrebex.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.valrebex.R;
import com.valrebex.CommonUtil;

import downloads.DownloadItem;
import downloads.DownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download files in the background and notify the user with notification
 */
public class MediaDownloadService extends Service {
	/**
	 * Created while the service is constructed, so it posts to the main looper; download threads
	 * use it to call listeners there.
	 */
	private Handler handler = new Handler();


	/**
	 * The id must match the "valrebex_downloads_id" passed to every notification builder. This is
	 * only called on O and later.
	 */
	private void createNotificationChannel() {
		// Every builder in this class uses this same channel id.
		String id = "valrebex_downloads_id";
		CharSequence name = "Media downloads";
		String description = "Download status";
		int importance = android.app.NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel(id, name, importance);
		mChannel.setDescription(description);
		mChannel.setShowBadge(false);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.createNotificationChannel(mChannel);
	}


	public static Intent createOpenIntent(Context context, File file, String contentType) {
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole name
		// is used.
		String fileExtension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
		if (contentType == null)
			contentType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
		if (contentType == null)
			contentType = "audio/*";

		Intent openFileIntent = new Intent();
		openFileIntent.setAction(Intent.ACTION_VIEW);
		openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri uri;
		// From N on, a FileProvider content URI with a read grant is used in place of a raw file
		// URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileProvider.getUriForFile(context, "com.valrebex.fileProvider", file);
		} else {
			uri = Uri.fromFile(file);
		}

		openFileIntent.setDataAndType(uri, contentType);
		return openFileIntent;
	}

	/**
	 * The URL travels as the intent data and the rest as extras that downloadMedia reads back.
	 */
	public static void startDownload(Context context, Intent targetIntent, String url, long size, String fileName) {
		Intent downloadIntent = new Intent("com.valrebex.action.DOWNLOAD_MEDIA");
		downloadIntent.setData(Uri.parse(url));
		downloadIntent.setClass(context, MediaDownloadService.class);
		downloadIntent.putExtra("com.valrebex.MEDIA_SIZE", size);
		downloadIntent.putExtra("com.valrebex.MEDIA_FILE_NAME", fileName);
		downloadIntent.putExtra("com.valrebex.MEDIA_TARGET_INTENT", targetIntent);
		context.startService(downloadIntent);
	}

	private void downloadMedia(Intent intent, final int startId) {
		// A missing size reads as 0.
		final long size = intent.getLongExtra("com.valrebex.MEDIA_SIZE", 0);
		final String url = intent.getDataString();
		final String fileName = intent.getStringExtra("com.valrebex.MEDIA_FILE_NAME");
		final Intent targetIntent = intent.getParcelableExtra("com.valrebex.MEDIA_TARGET_INTENT");

		final String state = Environment.getExternalStorageState();
		final File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

		if (!Environment.MEDIA_MOUNTED.equals(state) || !folder.exists() || !folder.canWrite()) {
			Toast.makeText(this, R.string.notification_no_sd, Toast.LENGTH_LONG).show();
			return;
		}

		// Invalid input stops the service only when no other download is running.
		if (url == null || url.length() <= 0 || fileName == null || fileName.length() <= 0) {
			Toast.makeText(this, "Media file URL is invalid.", Toast.LENGTH_LONG).show();

			if (activeDownloads == 0) {
				stopSelfResult(startId);
			}
			return;
		}

		// Guarded by the same class lock as the decrement in the worker's finally block.
		synchronized (MediaDownloadService.class) {
			activeDownloads++;
		}
		// cancelled is static, so starting any download clears a cancel set for any other.
		cancelled = false;

		Thread t = new Thread() {
			@Override
			public void run() {

				// The random id serves both as the DownloadItem id and as the notification id for
				// this download.
				int id = new Random().nextInt();
				BufferedInputStream in = null;
				BufferedOutputStream out = null;
				final DownloadItem downloadItem = new DownloadItem(id);
				downloadItem.size = size;
				downloadItem.url = url;
				downloadItem.fileName = fileName;
				// Published before connecting, so listeners see the entry with the caller's size
				// at once.
				updateDownload(downloadItem);

				try {
					// Canonical paths catch names such as "../x" that would land outside the
					// Downloads folder.
					File file = uniqueFile(folder, fileName);
					if (!isInFolder(folder, file)) {
						throw new IOException("Invalid media file name: " + fileName);
					}
					// Holds the name actually written, which may carry a "(n) " prefix.
					downloadItem.fileName = file.getName();

					URL u = new URL(url);
					URLConnection conn = u.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					String title = getResources().getString(R.string.notification_download_title, file.getName());
					// Indeterminate until the connection gives a real length.
					showProgressNotification(id, targetIntent, title, (int) size, 0, true);

					conn.connect();

					String contentType = conn.getHeaderField("content-type");
					// This is -1 when the server sends no length, and then the size passed in by
					// the caller is kept.
					int fileSize = conn.getContentLength() != -1 ? conn.getContentLength() : (int) size;
					downloadItem.size = fileSize;

					in = new BufferedInputStream(conn.getInputStream(), 100000);
					out = new BufferedOutputStream(new FileOutputStream(file), 100000);

					byte[] data = new byte[50000];
					int bytes = 0;
					int total = 0;
					long lastUpdate = SystemClock.elapsedRealtime();

					// Ends on end of stream, or after any chunk once cancelled is set.
					do {
						bytes = in.read(data);

						if (-1 == bytes) break;

						out.write(data, 0, bytes);
						total += bytes;
						downloadItem.downloaded = total;

						// Limits notification and listener updates to about one per second; chunks
						// read within that second only add to the total.
						if (lastUpdate + 1000 < SystemClock.elapsedRealtime()) {
							lastUpdate = SystemClock.elapsedRealtime();
							String text = getResources().getString(R.string.notification_download_title, file.getName());
							showProgressNotification(id, targetIntent, text, fileSize, total, false);
							updateDownload(downloadItem);
						}
					} while (!cancelled);
					// Flushed here so that a failed write is reported as a failed download.
					out.flush();

					String text = getString(R.string.notification_download_complete, file.getName());

					// A cancelled download still ends as finished, only with a different message.
					if (cancelled) {
						text = getString(R.string.noticiation_download_canceled);
					}

					downloadItem.finished = true;
					updateDownload(downloadItem);
					showCompletionNotification(id, text, file, contentType, downloadItem);
				} catch (Exception ex) {
					// Any failure, including a bad name, connect error or write error, marks the
					// item failed with the exception's message.
					downloadItem.failed = true;
					downloadItem.errorMessage = ex.getLocalizedMessage();
					updateDownload(downloadItem);

					Log.e("MediaDownloadService", "Download failed: ", ex);
					String text = fileName + " " + ex.getLocalizedMessage();
					showFailureNotification(id, text, targetIntent);
				} finally {
					// Close errors are ignored so the counter below is always decremented.
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (Exception ex) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (Exception ex) {
						}
					}

					// The service stops only when the last running download ends; with the latest
					// start id, a start request still on its way keeps it running.
					synchronized (MediaDownloadService.class) {
						activeDownloads--;
						if (activeDownloads == 0)
							stopSelfResult(lastStartId);
					}
				}
			}
		};

		t.start();
	}


	/**
	 * Keyed by URL, so a later download of the same URL replaces the earlier entry.
	 */
	static ConcurrentHashMap<String, DownloadItem> downloads = new ConcurrentHashMap<>();

	public static DownloadItem getDownload(String url) {
		return downloads.get(url);
	}

	static List<DownloadListener> listeners = new ArrayList<>();

	public static void addListener(DownloadListener listener) {
		listeners.add(listener);
	}

	/**
	 * Number of worker threads not yet through their finally block.
	 */
	static int activeDownloads = 0;
	static boolean cancelled = false;
	/**
	 * The latest start request, so the last download to finish can stop the service.
	 */
	volatile int lastStartId;

	/**
	 * Runs on the handler's thread, as posted by updateDownload.
	 */
	private static void notifyListeners(DownloadItem item) {
		for (DownloadListener listener : listeners) {
			listener.onDownloadUpdated(item);
		}
	}


	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createNotificationChannel();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded before dispatch so a finishing download stops the service with the newest id.
		lastStartId = startId;
		if ("com.valrebex.action.DOWNLOAD_MEDIA".equals(intent.getAction())) {
			downloadMedia(intent, startId);
		} else {
			return super.onStartCommand(intent, flags, startId);
		}

		// Returned only for download intents; other actions use the default result.
		return START_STICKY_COMPATIBILITY;
	}

	private void showProgressNotification(
			int notificationId,
			Intent targetIntent,
			String text,
			int maxProgress,
			int progress,
			boolean isIndeterminate) {

		// Progress and maximum in bytes, formatted for display.
		String progressText = CommonUtil.formatFileSize(progress) + " of " + CommonUtil.formatFileSize(maxProgress);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Changes the caller's intent itself, which showFailureNotification does again for the
		// same download.
		targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		targetIntent.setAction("com.valrebex.action.FROM_DOWNLOAD_NOTIFICATION");
		// The notification id as request code keeps each download's own target intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, targetIntent, PendingIntent.FLAG_IMMUTABLE);

		String channelId = "valrebex_downloads_id";
		// Ongoing, so the user cannot swipe it away while the download runs.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setProgress(maxProgress, progress, isIndeterminate)
				.setContentTitle(text)
				.setContentText(progressText)
				.setContentIntent(pendingIntent);

		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * The completion notice is posted only after the media scanner finishes, with a content intent
	 * that opens the file, and replaces the progress notice under the same id.
	 */
	private void showCompletionNotification(final int notificationId, String text, final File file,
	                                        final String contentType, final DownloadItem downloadItem) {
		final Context appContext = getApplicationContext();

		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = "valrebex_downloads_id";
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId).setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_stat_downoad_done)
				.setContentTitle(getText(R.string.download_complete))
				.setContentText(text);

		MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()},
				new String[]{contentType != null ? contentType : "audio/*"}, new MediaScannerConnection.MediaScannerConnectionClient() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Intent openFileIntent = createOpenIntent(appContext, file, contentType);
						// The open intent is stored on the item so listeners can open the finished
						// file.
						downloadItem.targetIntent = openFileIntent;
						updateDownload(downloadItem);
						PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, openFileIntent, PendingIntent.FLAG_IMMUTABLE);
						builder.setContentIntent(pendingIntent);

						if (notificationManager != null) {
							notificationManager.notify(notificationId, builder.build());
						}
					}

					@Override
					public void onMediaScannerConnected() {
					}
				});
	}

	/**
	 * Auto-cancelling notice under the download's id, opening the caller's target intent.
	 */
	private void showFailureNotification(int notificationId, String text, Intent targetIntent) {
		Context appContext = getApplicationContext();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = "valrebex_downloads_id";
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId).setAutoCancel(true)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(getText(R.string.notification_download_failed))
				.setContentText(text);

		targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		targetIntent.setAction("com.valrebex.action.FROM_DOWNLOAD_NOTIFICATION");

		PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, targetIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);

		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * A separator is appended to the base so that "/sd/Download2/a" is not taken as inside
	 * "/sd/Download".
	 */
	private static boolean isInFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	// if same file name exist change file name
	File uniqueFile(File folder, String fileName) {
		// If "song.mp3" and "(1) song.mp3" exist, the loop returns "(2) song.mp3".
		File file = new File(folder, fileName);
		if (file.exists()) {
			Log.w("MediaDownloadService", "run: file already exists");
			int n = 0;
			do {
				n++;
				file = new File(folder, "(" + n + ") " + fileName);
			} while (file.exists());
		}
		return file;
	}

	/**
	 * The map is updated at once on the calling thread; listeners hear of it later on the
	 * handler's thread.
	 */
	void updateDownload(final DownloadItem downloadItem) {
		downloads.put(downloadItem.url, downloadItem);

		handler.post(() -> notifyListeners(downloadItem));
	}
}
