/*
 * Drives the list reader's enclosure row against a local FeedServer. Each test opens a feed
 * through `FullscreenReaderTest.openList`, finds the expanded row that has media, and acts on its
 * buttons. A download runs by building MediaDownloadService from the intent the reader started,
 * then joining the service's new threads so the file, the item state and the notification are all
 * settled. Media scans are held in ShadowScanner until `finishScans`, which separates a download's
 * progress notification from its complete one. Setup mounts external storage and empties
 * FileProvider's root cache, so the provider's paths follow each test's storage folder.
 */
package com.valrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valrebex.download.MediaDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import downloads.DownloadItem;
import stubs.FeedServer;

/**
 * An article's enclosure in the list reader, served by the feed stand-in: tapping plays it,
 * downloading saves it under Download through MediaDownloadService (permission, progress and
 * completion in the row and the notification, a 404), and a downloaded file opens through the
 * FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnclosureTest.ShadowScanner.class)
public class EnclosureTest {
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The system's media scanner: each scan is answered when the test calls {@link #finishScans}. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * The list is synchronized, and `finishScans` holds its lock while it runs and clears the
         * entries, so a scan added meanwhile waits and is not cleared without being run.
         */
        static final List<Runnable> pending = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is answered, reported back as a file URI, and the callback runs
            // when `finishScans` is called rather than here.
            pending.add(() -> callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0]))));
        }
    }

    Application app;
    FeedServer server;
    File downloads;
    /**
     * Every activity a test opens is recorded here, so `tearDown` can close them all.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With the flag true the database holds no seeded feeds, so the only feed is the one the
        // test opens.
        Provider.databaseSeeded = true;
        FeedLoadingTest.forgetFeedMeta();
        // `server.base()` gives the address that the feed and media URLs are built on.
        server = new FeedServer(0);
        // a device with its shared storage mounted and its Download folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder the downloads are checked in; `mkdirs` makes sure it exists before any
        // download runs.
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowScanner.pending.clear();
        // Each test gets a new storage folder: FileProvider's roots, kept for the process, are
        // read again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        ListReaderTest.closeReaders(controllers);
        server.stop();
        // Puts the static flag back to false, the value other tests expect.
        Provider.databaseSeeded = false;
    }

    /** Opens the feed as the main list does and expands the row with the enclosure. */
    ScrollListReaderActivity openEnclosure(String path, int rows) throws Exception {
        ScrollListReaderActivity a = FullscreenReaderTest.openList(server, path, rows, controllers);
        if (rows == 3) { // the podcast is the middle one of rss2; a single row opens expanded
            a.listView.performItemClick(a.listView.getChildAt(1), 1, a.adapter.getItemId(1));
        }
        // `row` returns null when no row matches, so this line fails at once if the enclosure row
        // did not expand.
        assertEquals(View.VISIBLE, row(a).mediaContainer.getVisibility());
        return a;
    }

    /**
     * Idles the main looper first so pending list updates are applied. It then returns the first
     * visible row that both has media and is expanded, or null.
     */
    static ScrollListReaderActivity.ArticleItemView row(ScrollListReaderActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < a.listView.getChildCount(); i++) {
            ScrollListReaderActivity.ArticleItemView row = (ScrollListReaderActivity.ArticleItemView) a.listView.getChildAt(i);
            if (row.hasMedia && row.expanded) return row;
        }
        return null;
    }

    static String mediaTitle(ScrollListReaderActivity a) {
        return ((TextView) row(a).mediaContainer.findViewById(R.id.media_title)).getText().toString();
    }

    /** Runs the service the reader asked for, as the system does. */
    DownloadItem runDownload(String url) throws Exception {
        // The reader only asks for the service by intent, so that intent is taken here and checked
        // to name MediaDownloadService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaDownloadService.class.getName(), started.getComponent().getClassName());
        // The item held before this run; the wait below needs a different object, so a second
        // download of the same URL is not mistaken for the first.
        DownloadItem before = MediaDownloadService.getDownload(url);
        // The threads alive before the start, used to tell which threads the service creates.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        // Start id 1 delivers the intent as the system would start the service.
        Robolectric.buildService(MediaDownloadService.class, started).create().startCommand(0, 1);
        // the item is marked finished or failed before the file is closed and the notification
        // posted: wait for the end of the download's thread, the state after all its steps
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only new threads whose class is nested in MediaDownloadService are joined, each for
            // at most 20 seconds.
            if (!running.contains(t) && t.getClass().getName().startsWith(MediaDownloadService.class.getName() + "$")) {
                t.join(20000);
                assertFalse("download still running", t.isAlive());
            }
        }
        // Then polls until the item for the URL is a new object that has either finished or
        // failed.
        MainListTest.await(() -> {
            DownloadItem item = MediaDownloadService.getDownload(url);
            return item != before && (item.finished || item.failed);
        });
        return MediaDownloadService.getDownload(url);
    }

    /**
     * Runs every held scan callback, then idles the main looper so the work they post reaches the
     * notification and the list.
     */
    static void finishScans() {
        synchronized (ShadowScanner.pending) {
            for (Runnable scan : ShadowScanner.pending) scan.run();
            ShadowScanner.pending.clear();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserting that exactly one notification exists also checks that the complete notification
     * replaced the progress one rather than adding a second.
     */
    Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void tapPlaysTheEnclosureWithItsTypeThenWithoutThenShowsAToast() throws Exception {
        ScrollListReaderActivity a = openEnclosure("/rss2.xml", 3);
        String media = server.base() + "/media/episode.mp3";
        // The media title starts with the declared type, and it gains [cached] only once a
        // download has finished.
        assertTrue(mediaTitle(a).startsWith("Media file (audio/mpeg) 2"));
        assertFalse(mediaTitle(a).contains("[cached]"));

        row(a).mediaContainer.performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(media, play.getDataString());
        assertEquals("audio/*", play.getType());

        // no player for the type, only a browser for the link: the link opens without a type
        shadowOf(app).checkActivities(true);
        // While activity checking is on, a start happens only if some registered filter resolves
        // the intent.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The filter has the http scheme but no MIME type, so it matches the link only after the
        // type is dropped.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        row(a).mediaContainer.performClick();
        Intent fallback = shadowOf(a).getNextStartedActivity();
        assertEquals(media, fallback.getDataString());
        assertNull(fallback.getType());

        // nothing can open it
        shadowOf(app.getPackageManager()).removeActivity(browser);
        // When nothing resolves the link either way, no activity starts and the playback-failed
        // toast is shown.
        row(a).mediaContainer.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(app.getString(R.string.podcast_playback_failed), ShadowToast.getTextOfLatestToast());
        // Turned off again, so later starts are not checked against registered filters.
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void downloadAsksForStoragePermissionAndExplainsOnceRefused() throws Exception {
        ScrollListReaderActivity a = openEnclosure("/rss2.xml", 3);
        row(a).downloadButton.performClick();
        // Kept so that a later click can be checked by identity to see whether it asked again.
        Object asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Answers the request as refused: the reader shows its toast and starts no service.
        a.onRequestPermissionsResult(0, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.storage_permission_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // refused once: the system now asks for an explanation first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        row(a).downloadButton.performClick();
        // The same request object shows that the click did not ask the system again but showed the
        // explanation dialog first.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_required_message_media), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        assertArrayEquals(new String[]{WRITE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // After the grant, the reader starts the download service with the enclosure URL as its
        // data and the file name, taken from the URL's last segment, as an extra.
        shadowOf(app).grantPermissions(WRITE);
        a.onRequestPermissionsResult(0, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(server.base() + "/media/episode.mp3", download.getDataString());
        assertEquals("episode.mp3", download.getStringExtra("com.valrebex.MEDIA_FILE_NAME"));
    }

    @Test
    public void downloadSavesUnderDownloadWithProgressThenCachedAndComplete() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        ScrollListReaderActivity a = openEnclosure("/rss2.xml", 3);
        String media = server.base() + "/media/episode.mp3";
        row(a).downloadButton.performClick();
        // As soon as the download is asked for, and before the service runs, the row swaps its
        // button for a progress indicator.
        assertEquals(View.VISIBLE, row(a).downloadProgress.getVisibility());
        assertEquals(View.INVISIBLE, row(a).downloadButton.getVisibility());

        runDownload(media);
        File file = new File(downloads, "episode.mp3");
        // The whole media body was written: 2048 bytes.
        assertEquals(2048, file.length());
        Notification progress = lastNotification();
        assertEquals("Downloading episode.mp3", progress.extras.getString(Notification.EXTRA_TITLE));
        // Until the scan is answered, the only notification is the ongoing progress one.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Answering the scan completes the download: the notification switches to complete, and
        // the row's title shows [cached] with its progress hidden.
        finishScans();
        Notification complete = lastNotification();
        assertEquals(app.getString(R.string.download_complete), complete.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Download finished: episode.mp3", complete.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(mediaTitle(a).contains("[cached]"));
        assertEquals(View.INVISIBLE, row(a).downloadProgress.getVisibility());

        // a second download of the same enclosure (the row's context menu) keeps the first file
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The context menu is built and invoked directly, with menu info for the row at position
        // 1, as a long press would supply.
        a.onCreateContextMenu(menu, a.listView, new android.widget.AdapterView.AdapterContextMenuInfo(row(a), 1, a.adapter.getItemId(1)));
        a.onContextItemSelected(menu.findItem(R.id.download_media));
        runDownload(media);
        // The new file gets a "(1) " prefix instead of overwriting episode.mp3, whose length stays
        // unchanged.
        assertEquals(2048, new File(downloads, "(1) episode.mp3").length());
        assertEquals(2048, file.length());
    }

    @Test
    public void failedDownloadShowsTheFailedNotificationAndEndsTheRowsProgress() throws Exception {
        // The enclosure points at a media path with no content behind it, which is the 404 case.
        shadowOf(app).grantPermissions(WRITE);
        server.put("/gone.xml", "<rss version='2.0'><channel><title>Gone</title><item><title>Lost episode</title>"
                + "<guid>{base}/lost</guid><enclosure url='{base}/media/gone.mp3' type='audio/mpeg' length='99'/>"
                + "</item></channel></rss>");
        // There is a single item, so `openEnclosure` finds its row already expanded and clicks
        // nothing.
        ScrollListReaderActivity a = openEnclosure("/gone.xml", 1);
        row(a).downloadButton.performClick();

        // The item ends up marked failed, and no file is left under Download.
        assertTrue(runDownload(server.base() + "/media/gone.mp3").failed);
        assertEquals(app.getString(R.string.notification_download_failed),
                lastNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(new File(downloads, "gone.mp3").exists());
        // The row hides its progress and shows the download button again.
        assertEquals(View.INVISIBLE, row(a).downloadProgress.getVisibility());
        assertEquals(View.VISIBLE, row(a).downloadButton.getVisibility());
    }

    @Test
    public void tapOnADownloadedEnclosureOpensTheFileThroughTheFileProvider() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        ScrollListReaderActivity a = openEnclosure("/rss2.xml", 3);
        row(a).downloadButton.performClick();
        runDownload(server.base() + "/media/episode.mp3");
        finishScans();

        row(a).mediaContainer.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("content://com.valrebex.fileProvider/downloads/episode.mp3", open.getDataString());
        assertEquals("audio/mpeg", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying that URI through the FileProvider reports the saved file's size of 2048, so the
        // URI resolves to that file.
        try (Cursor file = app.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(2048, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
