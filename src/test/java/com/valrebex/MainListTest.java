/*
 * Drives the launcher activity under Robolectric the way a user does: it starts the activity from
 * the package's launch intent and follows each activity it asks for into the next one. Tests set
 * the first-run state through Settings and the static Provider.databaseSeeded flag. They read the
 * list back by rendering every adapter row, so what is checked is what a row shows rather than the
 * backing items. The list loads, marks and deletes on worker threads, so every read goes through
 * polling helpers. These idle the main looper until no such thread runs and a predicate holds. The
 * after-test hook waits out all app workers and resets the statics, so no background work or
 * seeded state reaches the next test.
 */
package com.valrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.feeds.FeedStore;
import stubs.FeedServer;

/**
 * The launcher as the host starts it: the first-run gate and Setup's choices, the rows of the
 * main list, opening them, refresh all, the category dialogs, About and the search history.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    /**
     * The Robolectric application; Robolectric gives each test a fresh one, and launch intents and
     * database paths are looked up through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void resetStatics() throws Exception {
        // Waiting comes first: a worker still running would otherwise write into the next test's
        // database or post to its looper.
        awaitWorkers();
        // With the flag false, the Provider of the next test seeds its database again, unless that
        // test calls afterSetup(false).
        Provider.databaseSeeded = false;
        MainApp.pauseMainList();
    }

    /** Starts the launcher as the host does: the package's MAIN/LAUNCHER intent. */
    private MainListActivity launch() {
        // The intent is resolved from the manifest, so launching through it also checks that
        // MainListActivity is the entry the host would pick.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup() runs create, start, resume and visible, so whatever the activity decides on
        // creation, such as finishing for the first run, has happened when it returns.
        return Robolectric.buildActivity(MainListActivity.class, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for last, as the system would. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so a second call for the same
        // start finds nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class check fails with a clear message before a wrong activity would be built from
        // the intent.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** As after Setup's choice in an earlier run: no intro, and the database seeded or not. */
    private void afterSetup(boolean defaultFeeds) {
        // With the intro marked as shown, the launcher no longer routes to Setup.
        Settings.setShowedIntro(ctx);
        // A false flag makes the Provider seed the canned categories and feeds on first open. True
        // leaves the database unseeded, which the tests see as the Uncategorized row alone.
        Provider.databaseSeeded = !defaultFeeds;
    }

    /**
     * Waits until no worker thread of the app is running (a screen's load or save, a favicon
     * fetch, the image cache's pruning after a feed load), running the main looper for what they
     * post: none may end in the next test, on its new database.
     */
    static void awaitWorkers() {
        // A thread counts as app work when its class lies in the com.valrebex package or is an
        // anonymous class of cache.ImageCache. Threads of other libraries are ignored, and only
        // Thread subclasses can be told apart this way.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().matches("com\\.valrebex\\..*|cache\\.ImageCache\\$\\d+")));
    }

    /** Runs the main looper until the app's background work has brought the condition about. */
    static void await(BooleanSupplier done) {
        // Polls for up to 20 s. Each round idles the main looper first, so results posted by
        // workers are applied before the condition is read.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails the test instead of hanging when the condition never comes true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives worker threads time to progress between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a worker thread of the list (a load, a mark or a delete) is still running. */
    private static boolean loading() {
        // Matches threads whose class is nested in MainListActivity, which is how the list's own
        // workers are told apart from others.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(MainListActivity.class.getName() + "$"));
    }

    /**
     * The rows' text ("title" or "title (unread)"), once the list's loads have shown it: the
     * rows count only when no load is running, as a load started earlier replaces the rows (and
     * their expanded states) when it ends.
     */
    private List<String> rows(MainListActivity list, Predicate<List<String>> shown) throws Exception {
        List<String> rows = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Sampled before the idle: a worker running then may post its result after this
            // round's idle, so rows built in this round could be stale.
            boolean loading = loading();
            shadowOf(Looper.getMainLooper()).idle();
            rows = new ArrayList<>();
            ListAdapter adapter = list.listView.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                // Each row is inflated fresh from the adapter instead of read from the ListView's
                // children, so rows scrolled out of view are included too.
                View row = adapter.getView(p, null, list.listView);
                String count = ((TextView) row.findViewById(R.id.unread_count)).getText().toString();
                String title = ((TextView) row.findViewById(R.id.item_text)).getText().toString();
                // A row whose count view shows 3 becomes "All items (3)"; an empty count gives the
                // bare title.
                rows.add(count.isEmpty() ? title : title + " (" + count + ")");
            }
            // No worker may be running either before or after the rows were read, and the caller's
            // predicate must accept them.
            if (!loading && !loading() && shown.test(rows)) {
                return rows;
            }
            // Lets running loads progress before the next sample.
            Thread.sleep(20);
        }
        throw new AssertionError("list not shown as expected: " + rows);
    }

    private void expandAll(MainListActivity list) {
        // Walks from the last row to the first, so the rows that expanding a category inserts
        // below it do not shift positions still to be visited. All items has no expander and is
        // skipped.
        for (int p = list.listItems.size() - 1; p >= 0; p--) {
            Typed item = list.listItems.get(p);
            if (item instanceof CategoryInfo && !((CategoryInfo) item).isAllItems()) {
                // The row is inflated from the adapter, so the click reaches the listener the
                // adapter binds for that position.
                list.listView.getAdapter().getView(p, null, list.listView).findViewById(R.id.expander).performClick();
            }
        }
    }

    private Intent click(MainListActivity list, String title) {
        // The position comes from the item list, and find throws when no row has the title; the
        // returned intent is null if the tap started nothing.
        int p = list.listItems.indexOf(find(list, title));
        // With a null view the call goes straight to the list's item click listener; the position
        // is passed as the id too.
        list.listView.performItemClick(null, p, p);
        return shadowOf(list).getNextStartedActivity();
    }

    private Typed find(MainListActivity list, String title) {
        for (Typed item : list.listItems) {
            // Matched by the item's toString, which is the row title; the first match wins.
            if (item.toString().equals(title)) return item;
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks an item of the options menu, as prepared for showing (checked states included). */
    private void menu(MainListActivity list, int itemId) {
        // Going through the window's panel runs the menu's preparation first, so checked items
        // toggle from their shown state. It returns false when no enabled item has the id, which
        // fails the assert.
        assertTrue(list.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
    }

    /** Long-presses a row and picks an item of its context menu, as a user does. */
    private void contextItem(MainListActivity list, String title, int itemId) {
        int p = list.listItems.indexOf(find(list, title));
        // getChildAt counts only rows on screen, hence the subtraction of the first visible
        // position; a row scrolled off screen gives null here.
        View row = list.listView.getChildAt(p - list.listView.getFirstVisiblePosition());
        assertTrue(row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric shows the context menu as an AlertDialog whose list entries are MenuItems,
        // so the wanted item is found by id.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context item " + itemId);
    }

    @Test
    public void firstRunGateTouchesNoDatabaseUntilSetupChoice() {
        MainListActivity first = launch();
        // With the intro not yet shown, the launcher finishes at once and starts Setup.
        assertTrue(first.isFinishing());
        SetupActivity setup = follow(first, SetupActivity.class);
        // Still no database file: the gate decides from preferences alone.
        assertFalse(ctx.getDatabasePath("valrebex.db").exists());

        // Cancel leaves the choice open: the next start is the first run again.
        setup.findViewById(R.id.button_cancel).performClick();
        assertTrue(setup.isFinishing());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(ctx.getDatabasePath("valrebex.db").exists());
        // A later launch reaches Setup again, since Cancel recorded nothing.
        follow(launch(), SetupActivity.class);
    }

    @Test
    public void firstRunDefaultFeedsListsCannedCategoriesAndFeeds() throws Exception {
        SetupActivity setup = follow(launch(), SetupActivity.class);
        // Next stays disabled until one of the two choices is picked.
        assertFalse(setup.findViewById(R.id.button_next).isEnabled());
        setup.findViewById(R.id.button_default_feeds).performClick();
        setup.findViewById(R.id.button_next).performClick();
        MainListActivity list = follow(setup, MainListActivity.class);

        // Six rows before expanding: All items, Starred items, Uncategorized and the three
        // collapsed canned categories.
        rows(list, r -> r.size() == 6);
        expandAll(list);
        // After expanding, each category's feeds appear right under it.
        assertEquals(Arrays.asList("All items", "Starred items", "Uncategorized",
                "News", "BBC News", "NPR News", "Science", "NASA Breaking News",
                "Technology", "Ars Technica", "Hacker News"), rows(list, r -> true));
    }

    @Test
    public void firstRunNoFeedsListsOnlyUncategorized() throws Exception {
        SetupActivity setup = follow(launch(), SetupActivity.class);
        setup.findViewById(R.id.button_no_feeds).performClick();
        setup.findViewById(R.id.button_next).performClick();
        MainListActivity list = follow(setup, MainListActivity.class);
        // Uncategorized shows even though no feed belongs to it.
        assertEquals(Arrays.asList("All items", "Starred items", "Uncategorized"),
                rows(list, r -> r.size() == 3));
    }

    @Test
    public void laterStartsSkipSetup() throws Exception {
        // afterSetup(true) leaves the seeding flag false, so the canned data appears and a News
        // row shows.
        afterSetup(true);
        MainListActivity list = launch();
        assertFalse(list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity());
        rows(list, r -> r.contains("News"));
    }

    @Test
    public void rowsOpenTheReaderWithFeedCategoryAllItemsOrStarred() throws Exception {
        afterSetup(true);
        MainListActivity list = launch();
        rows(list, r -> r.contains("News"));
        expandAll(list);

        // A feed row opens the scroll reader, with the feed's URL as the intent data.
        Intent feed = click(list, "BBC News");
        assertEquals(ScrollListReaderActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("https://feeds.bbci.co.uk/news/rss.xml", feed.getDataString());
        // A category row passes its CategoryInfo as a serializable extra, carrying its feeds: two
        // for News.
        CategoryInfo news = (CategoryInfo) click(list, "News").getSerializableExtra("category");
        assertEquals("News", news.name);
        assertEquals(2, news.feeds.size());
        CategoryInfo all = (CategoryInfo) click(list, "All items").getSerializableExtra("category");
        assertTrue(all.isAllItems());
        // All items carries every canned feed, five in total.
        assertEquals(5, all.feeds.size());
        assertEquals("starred:", click(list, "Starred items").getDataString());

        // With this preference on, the same feed row opens the fullscreen reader instead.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("read_in_fullscreen", true).commit();
        Intent fullscreen = click(list, "BBC News");
        assertEquals(FullscreenReaderActivity.class.getName(), fullscreen.getComponent().getClassName());
    }

    @Test
    public void menuTogglesHideAllItemsAndCategoriesAndGroupFeedsByCategory() throws Exception {
        afterSetup(true);
        MainListActivity list = launch();
        rows(list, r -> r.contains("News"));

        // Each call toggles one stored setting. After both calls, only Starred items and the feed
        // rows remain.
        menu(list, R.id.hide_all_items);
        menu(list, R.id.hide_categories);
        // Without category rows the feeds come grouped in the order of their categories (as
        // UpdateWorker loads them), by default...
        assertEquals(Arrays.asList("Starred items", "BBC News", "NPR News", "NASA Breaking News",
                "Ars Technica", "Hacker News"), rows(list, r -> !r.contains("News")));
        // ...or, not grouped, in the flat order.
        menu(list, R.id.group_by_category);
        // The predicate waits for the load that reflects the flat order, since the first rows are
        // the same in both orders.
        assertEquals(Arrays.asList("Starred items", "BBC News", "NPR News", "Ars Technica", "Hacker News",
                "NASA Breaking News"), rows(list, r -> r.get(3).startsWith("Ars")));
    }

    @Test
    public void aSecondTapOnAMenuToggleSwitchesItBack() throws Exception {
        afterSetup(true);
        MainListActivity list = launch();
        // Read from resources, so the check follows whatever text the list shows.
        String allItems = ctx.getString(R.string.all_items);
        // startsWith, because the row may carry an unread count after the title.
        rows(list, r -> r.get(0).startsWith(allItems));
        menu(list, R.id.hide_all_items);
        rows(list, r -> !r.get(0).startsWith(allItems));
        menu(list, R.id.hide_all_items);
        rows(list, r -> r.get(0).startsWith(allItems));
        // The second tap also leaves the stored setting off, not just the rows.
        assertFalse(Settings.isHideAllItems(ctx));
    }

    @Test
    public void aThemeChosenInSettingsReachesTheListBelowIt() throws Exception {
        afterSetup(true);
        Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Kept as a controller, so the test can move the list through pause, stop and restart by
        // hand.
        ActivityController<MainListActivity> list = Robolectric.buildActivity(MainListActivity.class, start).setup();
        assertFalse(list.get().darkTheme);
        menu(list.get(), R.id.settings);
        Settings settings = follow(list.get(), Settings.class);
        // Stopped before the preference changes, as on a device where Settings covers the list.
        list.pause().stop();
        ((CheckBoxPreference) settings.findPreference("theme_automatic")).setChecked(false);
        list.restart().start().resume();   // back from Settings
        // Idling lets whatever the list posts on its return run before darkTheme is read.
        shadowOf(Looper.getMainLooper()).idle();
        // With the automatic theme turned off, the list comes back dark.
        assertTrue(list.get().darkTheme);
        rows(list.get(), r -> r.contains("News"));
    }

    @Test
    public void refreshAllUpdatesUnreadCounts() throws Exception {
        // Unseeded, so only the feed saved below exists.
        afterSetup(false);
        FeedServer server = new FeedServer(0);
        try {
            String url = server.base() + "/rss2.xml";
            // A category id of -1 leaves the feed uncategorized, which is why Uncategorized gains
            // the count.
            FeedStore.saveFeed(ctx, "Sample", url, -1L);
            MainListActivity list = launch();
            // No counts yet, as nothing has been fetched.
            rows(list, r -> r.equals(Arrays.asList("All items", "Starred items", "Uncategorized")));

            menu(list, R.id.refresh_all);
            // Refresh all only enqueues work tagged update_all_single, and the test runs each
            // request itself through TestMainApp.
            for (WorkInfo work : WorkManager.getInstance(ctx).getWorkInfosByTag("update_all_single").get()) {
                TestMainApp.runWork(work.getId().toString());
            }
            // The three items fetched, all unread, count under both All items and Uncategorized.
            assertEquals(Arrays.asList("All items (3)", "Starred items", "Uncategorized (3)"),
                    rows(list, r -> r.contains("All items (3)")));
        } finally {
            // Stopped in finally, so the server goes down even when an assert fails.
            server.stop();
        }
    }

    @Test
    public void addRenameAndDeleteCategoryFromTheList() throws Exception {
        afterSetup(false);
        MainListActivity list = launch();
        rows(list, r -> r.size() == 3);

        menu(list, R.id.add_category);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.edit_category_name)).setText(" Podcasts ");
        // The name was typed with spaces around it, yet the row expected is plain Podcasts, so the
        // list trims it on save.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows(list, r -> r.contains("Podcasts"));

        contextItem(list, "Podcasts", R.id.category_edit);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.edit_category_name)).setText("Audio");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the old name is gone too, so the rename did not add a second category.
        rows(list, r -> r.contains("Audio") && !r.contains("Podcasts"));

        contextItem(list, "Audio", R.id.category_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rows(list, r -> !r.contains("Audio"));
        // Only Uncategorized is left in the store after the delete.
        assertEquals(1, FeedStore.getCategories(ctx, null).size());
    }

    @Test
    public void aboutShowsVersionAndClearSearchHistoryEmptiesIt() throws Exception {
        afterSetup(false);
        MainListActivity list = launch();
        menu(list, R.id.about);
        TextView about = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textBody);
        // The About dialog's body text carries the app's version string.
        assertTrue(about.getText().toString().contains("Version 1.0"));

        // A past search is put straight into the suggestions provider, as the search box would
        // leave it.
        Uri suggestions = Uri.parse("content://com.valrebex.SuggestionProvider/suggestions");
        ContentValues query = new ContentValues();
        query.put("display1", "science");
        query.put("query", "science");
        query.put("date", System.currentTimeMillis());
        ctx.getContentResolver().insert(suggestions, query);

        menu(list, R.id.clear_search_history);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work started by the dialog and its toast run before the provider is
        // queried.
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor c = ctx.getContentResolver().query(suggestions, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // The toast confirms the deletion with the app's own message.
        assertEquals(ctx.getString(R.string.message_search_history_deleted), ShadowToast.getTextOfLatestToast());
    }
}
