/*
 * Runs the backup screens end to end under Robolectric. A test opens a screen as the user does,
 * taps a button, and answers the document picker with a content URI served by Docs, whose bytes
 * live in a temp directory made for each test. The work runs in the background, so each test waits
 * in `awaitToast` for the result message and then checks the database through the content
 * resolver. `setUp` resets the seeded flag and marks the intro as shown, so the main list opens
 * with its canned feeds. `tearDown` waits for background workers before the temp files are
 * deleted.
 */
package com.valrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.feeds.FeedStore;

/**
 * Backup, restore, OPML export and import through BackupRestoreActivity as the main list opens
 * it, and Setup's restore at first run. The pickers answer with content URIs of {@link Docs}.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * The documents provider behind the system picker: content://docs/NAME, a file in a temp dir,
     * with its display name. Its streams are registered with Robolectric's ContentResolver (a
     * ParcelFileDescriptor's close needs java.io opened to Robolectric on Java 17).
     */
    public static class Docs extends ContentProvider {
        /**
         * Shared by the provider and the static helpers, and replaced with a new temp directory in
         * each `setUp`.
         */
        static File dir;
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets one row whose display name is the URI's last segment, so the app sees
         * the picked file under names such as subs.opml, which the export toast repeats.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }
        /**
         * Every document reports text/xml, whatever its name.
         */
        @Override public String getType(Uri uri) { return "text/xml"; }
        /**
         * Inserts, deletes and updates do nothing; file contents only pass through the stream
         * suppliers that `doc` registers.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With the flag false, first access seeds the canned categories and feeds, which gives the
        // counts of 5 feeds and 4 categories expected below.
        Provider.databaseSeeded = false;
        // Marks the intro as already shown, so the main list opens without starting Setup;
        // `setupRestoreAtFirstRun` clears it to take that path instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showed_intro", true).commit();
        Docs.dir = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(Docs.class, "docs");
        // A toast left from an earlier test would satisfy `awaitToast` at once.
        ShadowToast.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Lets background work started by the test end before its files are removed.
        MainListTest.awaitWorkers();
        for (File f : Docs.dir.listFiles()) f.delete();
        Docs.dir.delete();
    }

    /**
     * Builds the URI a picker returns and binds both of its streams to the file of the same name,
     * opened afresh on each request. A FileOutputStream truncates the file, so a backup replaces
     * any earlier content.
     */
    static Uri doc(String name) {
        Uri uri = Uri.parse("content://docs/" + name);
        File file = new File(Docs.dir, name);
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            // The supplier cannot throw a checked exception, so a missing file shows up as a
            // RuntimeException.
            try { return new FileInputStream(file); } catch (IOException e) { throw new RuntimeException(e); }
        });
        resolver.registerOutputStreamSupplier(uri, () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new RuntimeException(e); }
        });
        return uri;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Docs.dir, name).toPath()), StandardCharsets.UTF_8);
    }

    static void write(String name, String text) throws Exception {
        Files.write(new File(Docs.dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for the background work's toast and returns its text. */
    static String awaitToast() {
        // The 20-second bound makes the loop fail the test rather than hang when no toast ever
        // appears.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.getTextOfLatestToast() == null) {
            assertTrue("no toast", System.currentTimeMillis() < end);
            // Idling runs the main-thread tasks where the toast is shown; the 5 ms sleep gives
            // background threads time to post them.
            idle();
            SystemClock.sleep(5);
        }
        String text = ShadowToast.getTextOfLatestToast();
        // Resetting makes the next `awaitToast` wait for a new toast instead of returning this
        // one.
        ShadowToast.reset();
        return text;
    }

    /** Opens Backup & restore from the main list's menu, as the user does. */
    static Activity openBackupRestore() {
        // The menu click only records an intent, so the screen is then built from that intent and
        // receives exactly what the main list sent.
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.backup_restore);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
    }

    /** Taps a button and answers the picker it opens with the document (or cancels when null). */
    static Intent pick(Activity activity, int button, String docName) {
        // The button starts a picker for a result. The reply is RESULT_OK with the document's URI,
        // or RESULT_CANCELED with no data when `docName` is null.
        activity.findViewById(button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, docName == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                docName == null ? null : new Intent().setData(doc(docName)));
        // The request is returned so callers can check its action, for example
        // ACTION_CREATE_DOCUMENT for a backup.
        return request;
    }

    static List<String> feedUrls() {
        List<String> out = new ArrayList<>();
        // Sorted by url, so lists taken before and after a restore or import compare in the same
        // order.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Provider.feedsUri, new String[]{"url"}, null, null, "url")) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    static int count(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void backupThenRestoreReplacesData() throws Exception {
        Activity activity = openBackupRestore();
        // One starred article and the hide-all setting are added, so the backup carries more than
        // the seeded feeds and categories.
        ContentValues star = new ContentValues();
        star.put("title", "Kept");
        star.put("guid", "g1");
        star.put("pubDate", 1000L);
        app.getContentResolver().insert(Provider.starredUri, star);
        Settings.setHideAllItems(app, true);
        List<String> urls = feedUrls();

        Intent request = pick(activity, R.id.backup, "backup.xml");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("Backup complete: 5 items saved.", awaitToast());
        assertTrue(read("backup.xml").contains("<starred "));

        // Every kind of data in the backup is changed afterwards: one feed removed, one added, the
        // star deleted and the setting flipped. The restore has to undo each of these.
        FeedStore.deleteFeed(app, urls.get(0));
        FeedStore.saveFeed(app, "Extra", "http://127.0.0.1/extra.xml", -1);
        app.getContentResolver().delete(Provider.starredUri, null, null);
        Settings.setHideAllItems(app, false);

        pick(activity, R.id.restore, "backup.xml");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Restore asks for confirmation first, and only the positive button starts it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Restore complete: 5 feeds restored.", awaitToast());
        // The extra feed is gone and the deleted one is back, so a restore replaces the data
        // rather than merging into it.
        assertEquals(urls, feedUrls());
        assertEquals(1, count(Provider.starredUri));
        assertEquals(4, count(Provider.categoriesUri));
        assertTrue(Settings.isHideAllItems(app));
    }

    /**
     * A minimal backup with one feed in category 3, the Uncategorized category under id -1,
     * category 3 itself and one Boolean setting.
     */
    static final String SMALL_BACKUP = "<?xml version=\"1.0\"?><backup>"
            + "<feed _id=\"7\" url=\"http://127.0.0.1/a.xml\" title=\"Alpha\" categoryId=\"3\" sortInCategory=\"1\" sortOrder=\"1\" maxMessages=\"50\"/>"
            + "<category _id=\"-1\" title=\"Uncategorized\" tag=\"#777777\" sortOrder=\"0\"/>"
            + "<category _id=\"3\" title=\"Mine\" tag=\"#ff0000\" sortOrder=\"1\"/>"
            + "<setting name=\"showed_intro\" value=\"true\" type=\"Boolean\"/></backup>";

    @Test
    public void setupRestoreAtFirstRun() throws Exception {
        // Clearing the preferences removes showed_intro, so the main list's next started activity
        // is Setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        write("small.xml", SMALL_BACKUP);
        MainListActivity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();

        pick(setup, R.id.button_restore, "small.xml");
        assertEquals("Restore complete: 1 feeds restored.", awaitToast());
        // After its restore, Setup starts the main list and finishes itself.
        assertEquals(MainListActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals(List.of("http://127.0.0.1/a.xml"), feedUrls());
        // The restore keeps the backup's category id 3 and the feed's maxMessages of 50, and the
        // restored showed_intro setting ends the pending intro.
        assertEquals("Mine", FeedStore.getCategoryTitle(app, 3));
        assertEquals(50, FeedMeta.loadMeta(app, "http://127.0.0.1/a.xml").maxMessages);
        assertFalse(Settings.isIntroPending(app));
    }

    @Test
    public void restoreOfBadFileChangesNothing() throws Exception {
        Activity activity = openBackupRestore();
        List<String> urls = feedUrls();
        // The header and `<backup>` take 29 characters and the feed element runs to character 152,
        // so cutting at 120 leaves XML that ends inside that element.
        write("broken.xml", SMALL_BACKUP.substring(0, 120));
        // This file is well-formed OPML but not a backup, and it must be refused as well.
        write("other.xml", "<opml><body><outline text=\"x\" xmlUrl=\"http://127.0.0.1/x\"/></body></opml>");
        for (String name : new String[]{"broken.xml", "other.xml"}) {
            pick(activity, R.id.restore, name);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Both failures leave the feeds and the 4 categories exactly as they were.
            assertEquals("Restore failed.", awaitToast());
            assertEquals(urls, feedUrls());
            assertEquals(4, count(Provider.categoriesUri));
        }
    }

    @Test
    public void exportThenImportOpml() throws Exception {
        Activity activity = openBackupRestore();
        List<String> urls = feedUrls();
        // The toast names the file by the display name that Docs reports.
        pick(activity, R.id.export_button, "subs.opml");
        assertEquals("Feeds exported to subs.opml", awaitToast());
        String opml = read("subs.opml");
        // The pattern checks that a category becomes an outer outline holding its feeds' outlines;
        // `(?s)` lets `.*` cross line breaks.
        assertTrue(opml, opml.matches("(?s).*<outline text=\"Science\" title=\"Science\">\\s*"
                + "<outline text=\"NASA Breaking News\" title=\"NASA Breaking News\" xmlUrl=\"https://www.nasa.gov/rss/dyn/breaking_news.rss\" />\\s*</outline>.*"));

        // Deleting each category with true removes its feeds too, so the import has to recreate
        // all 5 feeds and their categories.
        for (CategoryInfo cat : FeedStore.getCategories(app, "title")) {
            FeedStore.deleteCategory(cat.id, true, app);
        }
        pick(activity, R.id.import_button, "subs.opml");
        assertEquals("5 feeds imported.", awaitToast());
        assertEquals(urls, feedUrls());
        long science = FeedStore.getFeedByUrl(app, "https://www.nasa.gov/rss/dyn/breaking_news.rss").categoryId;
        // The feed's category is recreated from the text of its enclosing outline.
        assertEquals("Science", FeedStore.getCategoryTitle(app, science));
    }

    @Test
    public void importCountsOnlyNewFeeds() throws Exception {
        Activity activity = openBackupRestore();
        // The first outline repeats a seeded feed and only the nested one is new, so 1 is counted
        // and the total goes from 5 to 6.
        write("two.opml", "<opml version=\"1.0\"><body>"
                + "<outline text=\"BBC News\" xmlUrl=\"https://feeds.bbci.co.uk/news/rss.xml\"/>"
                + "<outline text=\"Pods\"><outline text=\"Pod\" xmlUrl=\"http://127.0.0.1/pod.xml\"/></outline>"
                + "</body></opml>");
        pick(activity, R.id.import_button, "two.opml");
        assertEquals("1 feeds imported.", awaitToast());
        assertEquals(6, feedUrls().size());
        // A nested outline takes its category from its parent outline's text.
        assertEquals("Pods", FeedStore.getCategoryTitle(app, FeedStore.getFeedByUrl(app, "http://127.0.0.1/pod.xml").categoryId));
    }

    @Test
    public void cancelledPickerShowsToast() {
        Activity activity = openBackupRestore();
        pick(activity, R.id.import_button, null);
        // Cancelling shows its toast at once on the main thread, so it is read without
        // `awaitToast`.
        assertEquals("Import canceled", ShadowToast.getTextOfLatestToast());
    }
}
