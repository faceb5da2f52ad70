/*
 * Downloads a media file named in a start intent into the external Downloads folder, using one
 * background thread per request and showing progress and completion as notifications. onStart
 * either starts a download or raises the shared stop flag. downloadMedia checks the intent, raises
 * the shared active-download counter and starts a thread. That thread streams the bytes, polls the
 * stop flag, and after a media scan posts a completion notification. The thread that brings the
 * counter back to zero asks the service to stop with the latest start id.
 */
package com.valrebex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class MediaDownloadService extends Service {

    static final String TAG = "MediaDownloadService"; //for debug purposes

    /**
     * Shared by every download thread: a stop request sets it and each thread checks it after
     * every chunk, so one request halts all running downloads; each new download clears it again.
     */
    static boolean cancelRequested = false;
    /**
     * Number of download threads started and not yet finished; it is only changed while holding
     * the class lock, and a drop to zero lets the service stop.
     */
    static int activeDownloads = 0;
    /**
     * The latest start request, so the last download to finish can stop the service.
     */
    volatile int lastStartId;

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent argIntent, int startId) {
        // Recorded first so that the last download to finish stops the service with the newest
        // start id rather than an older one.
        lastStartId = startId;

        // A null intent carries no request, so only this start is released.
        if (argIntent == null) {
            stopSelf(startId);
            return;
        }

        final String action = argIntent.getAction();
        if ("downloadMedia".equals(action)) {
            downloadMedia(argIntent, startId);
        } else if ("stopAllDownloads".equals(action)) {
            // Only sets the flag; running threads notice it at their next chunk and end through
            // their normal completion path.
            cancelRequested = true;
            Log.d(TAG, "stop requested");
        }
    }

    /**
     * Executes the download operation.
     */
    private void downloadMedia(final Intent argIntent, final int startId) {

        if (argIntent == null) {
            return;
        }

        // Expected size in bytes, 0 if absent; it is used as the progress total when the server
        // sends no content-length.
        final long mediaSize = argIntent.getLongExtra("com.valrebex.MEDIA_SIZE", 0);
        final String mediaURL = argIntent.getDataString();

        String extra = argIntent.getStringExtra("com.valrebex.MEDIA_FILE_NAME");
        // A name ending in m4v is saved as mp4, so show.m4v becomes show.mp4.
        if (extra != null && extra.endsWith("m4v")) {
            extra = extra.replace("m4v", "mp4");
        }
        final String mediaFileName = extra;
        // Intent reopened when the progress notification is clicked; showProgressNotification
        // changes it in place.
        final Intent targetIntent = argIntent.getParcelableExtra("com.valrebex.MEDIA_TARGET_INTENT");

        // Without mounted external storage nothing is started and the counter is left untouched.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(MediaDownloadService.this, "Please insert SD card and try again.", Toast.LENGTH_LONG).show();
            return;
        }

        // A missing or empty URL is rejected, and the service is stopped only if no other download
        // is still running.
        if (mediaURL == null || mediaURL.length() <= 0) {
            Toast.makeText(this, "Media file URL is invalid.", Toast.LENGTH_LONG).show();
            if (activeDownloads == 0) {
                stopSelfResult(startId);
            }
            return;
        }

        if (mediaFileName == null || mediaFileName.length() <= 0) {
            Toast.makeText(this, "Media file URL is invalid.", Toast.LENGTH_LONG).show();
            if (activeDownloads == 0) {
                stopSelfResult(startId);
            }
            return;
        }

        // The counter is raised before the thread starts, so another download finishing meanwhile
        // cannot bring it to zero and stop the service under this one.
        synchronized (MediaDownloadService.class) {
            activeDownloads++;
        }
        // A new download clears any earlier stop request.
        cancelRequested = false;
        Toast.makeText(this, "Check progress in status bar. To stop select 'Stop all downloads' from Menu",
                Toast.LENGTH_LONG).show();

        // start the downloading thread
        new Thread() {
            @Override
            public void run() {
                // Current time in milliseconds narrowed to int; the same id links the progress,
                // cancel and completion notifications of this one download.
                final int notificationID = (int) System.currentTimeMillis();
                BufferedInputStream urlInput = null;
                BufferedOutputStream fileOutput = null;
                String contentType = null;

                try {
                    final File sdMediaPath = Environment.getExternalStorageDirectory();
                    File downloadDir = new File(sdMediaPath, Environment.DIRECTORY_DOWNLOADS);
                    if (!downloadDir.exists()) {
                        // mkdirs returning false means the folder could not be made; the exception
                        // ends in the failure notification below.
                        if (!downloadDir.mkdirs()) {
                            throw new Exception("Can't create folder on SD");
                        }
                    }

                    // Names that resolve outside the Downloads folder are rejected before any
                    // connection is opened.
                    final File fileOnSD = fileInDirectory(downloadDir, mediaFileName);
                    final URL urlMediaFileURL = new URL(mediaURL);
                    final URLConnection conn = urlMediaFileURL.openConnection();
                    // Limits of 30 seconds apply to connecting and to each read; a timeout
                    // surfaces as an exception and a failure notification.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);

                    // Show progress name while connecting
                    showProgressNotification(notificationID, targetIntent, "", mediaFileName, (int) mediaSize, 0, true);

                    conn.connect();

                    // May be null; passed on as the MIME type for the media scan and the open
                    // intent.
                    contentType = conn.getHeaderField("content-type");

                    long fileSize = mediaSize;
                    try {
                        // A missing header hands parseLong a null and a malformed one fails to
                        // parse; both are caught, and the size from the intent stays.
                        fileSize = Long.parseLong(conn.getHeaderField("content-length"));
                    } catch (Exception e) {
                        // Unable to get the file size. Use media size preference
                    }

                    urlInput = new BufferedInputStream(conn.getInputStream(), 100000);
                    fileOutput = new BufferedOutputStream(new FileOutputStream(fileOnSD), 100000);

                    byte data[] = new byte[50000];
                    int count, size = 0;

                    long lastUpdate = SystemClock.elapsedRealtime();
                    // Copies until end of stream while size counts the bytes written so far, e.g.
                    // three full reads give 150000.
                    while ((count = urlInput.read(data)) != -1) {
                        fileOutput.write(data, 0, count);
                        size += count;
                        // The progress notification is refreshed at most about once a second, not
                        // on every chunk.
                        if (lastUpdate + 1000 < SystemClock.elapsedRealtime()) {
                            lastUpdate = SystemClock.elapsedRealtime();
                            showProgressNotification(notificationID, targetIntent, "", mediaFileName, (int) fileSize, size, false);
                        }
                        // Checked after each chunk is written; the partial file stays on disk and
                        // is reported as canceled.
                        if (cancelRequested) {
                            break;
                        }
                    }

                    // Flushed here so that a failed write is reported as a failed download.
                    fileOutput.flush();
                    // The ongoing progress notification is removed before the completion one is
                    // posted under the same id.
                    cancelNotification(notificationID);
                    String messageText = "Click to play " + mediaFileName;
                    if (cancelRequested) {
                        messageText = "Canceled by user";
                    }

                    showCompleteNotification(notificationID, messageText, mediaFileName, contentType);
                } catch (Exception e) {
                    cancelNotification(notificationID);
                    showCompleteNotification(notificationID, "Download failed: " + e.getLocalizedMessage(), mediaFileName, null);
                    Log.e(TAG, "download error", e);
                } finally {
                    // Streams are closed whatever happened, and close errors are swallowed so the
                    // counter update below still runs.
                    if (fileOutput != null) {
                        try {
                            fileOutput.flush();
                            fileOutput.close();
                            fileOutput = null;
                        } catch (Exception ignored) {
                        }
                    }
                    if (urlInput != null) {
                        try {
                            urlInput.close();
                        } catch (Exception ignored) {
                        }
                    }

                    // Runs after success, failure or cancel alike. The last thread to finish stops
                    // the service; with the latest start id, a start request still on its way
                    // keeps it running.
                    synchronized (MediaDownloadService.class) {
                        activeDownloads--;
                        if (activeDownloads == 0) {
                            stopSelfResult(lastStartId);
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * Resolves name inside dir and throws unless its canonical path starts with dir's canonical
     * path plus a separator. With dir /sdcard/Download, the name ../a.mp3 resolves to
     * /sdcard/a.mp3 and is rejected; the trailing separator also stops a sibling such as
     * /sdcard/Download2 from passing the prefix test.
     */
    private static File fileInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    static Intent createOpenFileIntent(Context context, File file, String openWithMimeType) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String fileName = file.getName();
        // Takes the text after the last dot, so show.mp3 gives mp3; because lastIndexOf returns
        // -1, a name with no dot gives the whole name.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        String mimeType = openWithMimeType != null ? openWithMimeType : mimeTypeMap.getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "audio/*";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // file:// URIs may not leave the app on newer versions, so a content URI is used
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a FileProvider the app declares whose paths cover this
            // file, or getUriForFile throws.
            uri = FileProvider.getUriForFile(context, "com.valrebex.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Scans the file into the media store first and posts the completion notification from the
     * scan callback, so the open intent is built only once the scan ends; the notification
     * disappears when tapped.
     */
    private void showCompleteNotification(final int id, final String text, String fileName, final String openWithMimeType) {

        // Rebuilds the same path the download thread wrote to, from the Downloads folder and the
        // file name.
        File downloadDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        final File targetFile = new File(downloadDir, fileName);

        final String mimeType = openWithMimeType != null ? openWithMimeType : "audio/*";

        final Context context = getApplicationContext();

        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{targetFile.getAbsolutePath()}, new String[]{mimeType}, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent intent = createOpenFileIntent(context, targetFile, openWithMimeType);

                PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setAutoCancel(true)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(getText(R.string.download_complete))
                        .setContentText(text)
                        .setContentIntent(pendIntent);

                NotificationManager notifications = (NotificationManager) MediaDownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notifications != null) {
                    notifications.notify(id, builder.build());
                }
            }
        });
    }

    /**
     * Displays notification while media is being downloaded.
     */
    private void showProgressNotification(int id, Intent targetIntent, String tickerText, String fileName, int size, int progress, boolean indeterminate) {

        // Progress uses a custom RemoteViews layout with a text line and a progress bar;
        // indeterminate mode shows Connecting... with a spinning bar.
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.update_status);
        // When determinate, reads Downloading: progress of size, name, with both sizes formatted
        // by CommonUtil.
        String contentText = indeterminate ? "Connecting..." : "Downloading: " + CommonUtil.formatFileSize(progress) + " of " + CommonUtil.formatFileSize(size) + ", " + fileName;
        remoteView.setTextViewText(R.id.title, contentText);
        remoteView.setProgressBar(R.id.progress, size, progress, indeterminate);

        @SuppressWarnings("deprecation")
        Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
        notification.icon = android.R.drawable.stat_sys_download;
        // The ongoing flag keeps the notification from being cleared while the download runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.tickerText = "downloading podcast";
        notification.contentView = remoteView;

        // Clicking on notification reopen current podcast if in download
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        targetIntent.setAction("com.valrebex.action.FROM_DOWNLOAD_NOTIFICATION");
        // The notification id as request code keeps each download's own target intent.
        notification.contentIntent = PendingIntent.getActivity(this, id, targetIntent, 0);

        final NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(id, notification);
    }

    /**
     * Removes the media download notification.
     */
    private void cancelNotification(int id) {
        // Called on success, cancel and failure alike, so no ongoing progress notification is left
        // behind.
        final NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancel(id);
    }
}
