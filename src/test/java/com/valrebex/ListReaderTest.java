/*
 * Exercises ScrollListReaderActivity and its twin ReaderActivity2 against feeds from a local
 * FeedServer, opening them with the intents the main list sends: a feed URL as data, the
 * "starred:" URI, or a CategoryInfo extra. Tests act through the views, menus and context menus,
 * then check the database through Provider and FeedStore. Loads and marks run on AsyncTask's
 * serial queue and on worker threads, so assertions await conditions, and settle inspects that
 * queue directly. holdTasks blocks the queue so that a test can destroy or recreate a reader while
 * its load is pending. closeReaders and settle are shared with FullscreenReaderTest.
 */
package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valrebex.pocket.PocketLoginActivity;

import app.feeds.FeedStore;
import dialogs.ConfirmDeleteDialog;
import dialogs.CredentialsDialog;
import dialogs.TextOptionsDialog;
import feed.store.FeedItemStore;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.FeedServer;

/**
 * The list reader (ScrollListReaderActivity) as the main list starts it, on feeds served by the
 * stand-in: listing, sorting and hiding read rows, refreshing, expanding and collapsing rows,
 * read/star state, bulk marks and deletes, the row buttons and context items, reading options and
 * the two-pane layout; and its twin, ReaderActivity2, opened with the same intents.
 */
@RunWith(RobolectricTestRunner.class)
public class ListReaderTest {
    /**
     * Titles of the three items in rss2.xml, in the default newest-first order.
     */
    static final String FERRY = "Ferry timetable changes";
    static final String PODCAST = "Harbour podcast, episode 1";
    static final String MARKET = "Fish market opens early";

    Application ctx;
    FeedServer server;
    /**
     * Controllers are kept per activity type so tearDown can close both kinds. Tests index them in
     * the order the readers were opened; for example, controllers.get(1) is the second list
     * reader.
     */
    final List<ActivityController<ScrollListReaderActivity>> controllers = new ArrayList<>();
    final List<ActivityController<ReaderActivity2>> twins = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Provider.databaseSeeded = true;
        FeedLoadingTest.forgetFeedMeta();
        server = new FeedServer(0);
    }

    @After
    public void tearDown() throws Exception {
        closeReaders(controllers);
        closeReaders(twins);
        server.stop();
        Provider.databaseSeeded = false;
    }

    /**
     * Lets the app's threads and reader tasks end (none may end on a destroyed reader or in the
     * next test), then destroys the readers a test opened.
     */
    static void closeReaders(List<? extends ActivityController<?>> controllers) throws Exception {
        // Workers are awaited first and then the task queue is settled. A task still running while
        // its activity is destroyed, or one leaking into the next test, would act on a dead or
        // foreign reader. Readers a test already destroyed are skipped.
        MainListTest.awaitWorkers();
        settle();
        for (ActivityController<?> c : controllers) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    String url(String path) {
        return server.base() + path;
    }

    ScrollListReaderActivity open(Intent intent) {
        // setClass keeps the caller's action, data and extras and only aims the intent at the
        // reader, so open and openTwin can send one and the same intent to either class.
        intent.setClass(ctx, ScrollListReaderActivity.class);
        ActivityController<ScrollListReaderActivity> c = Robolectric.buildActivity(ScrollListReaderActivity.class, intent);
        controllers.add(c);
        return c.setup().get();
    }

    ReaderActivity2 openTwin(Intent intent) {
        intent.setClass(ctx, ReaderActivity2.class);
        ActivityController<ReaderActivity2> c = Robolectric.buildActivity(ReaderActivity2.class, intent);
        twins.add(c);
        return c.setup().get();
    }

    static ReaderActivity2.ArticleItemView twinRow(ReaderActivity2 r, int position) {
        // Idles first so pending binds have run. Unlike row, this indexes children directly, so it
        // holds only while the list is scrolled to the top.
        shadowOf(Looper.getMainLooper()).idle();
        return (ReaderActivity2.ArticleItemView) r.listView.getChildAt(position);
    }

    /** Holds the readers' background tasks (AsyncTask's serial queue) until counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.execute runs on SERIAL_EXECUTOR, so this blocking task occupies the queue and
        // every reader task posted after it waits in line until countDown. The 20-second timeout
        // bounds the wait if a test never counts down; the queue then drains on its own.
        android.os.AsyncTask.execute(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** Opens a feed as the main list does (data = its URL) and waits for its rows. */
    ScrollListReaderActivity openFeed(String path, int rows) throws Exception {
        ScrollListReaderActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url(path))));
        await(() -> a.adapter.getCount() == rows);
        return a;
    }

    /** Stores a feed in a category and loads its items, as a refresh does. */
    FeedInfo storeFeed(String path, String title, long categoryId) {
        String url = url(path);
        FeedStore.saveFeed(ctx, title, url, categoryId);
        // The load must return 0; a failed load fails the test here, before any reader opens.
        assertEquals(0, new Feed(url).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        return FeedStore.getFeedByUrl(ctx, url);
    }

    /**
     * Waits until the readers' background tasks have finished and their results are shown,
     * including the tasks those results start (a reload after a refresh).
     */
    static void settle() throws Exception {
        // AsyncTask's serial queue: its tasks in line, and the one running until its result is posted
        Executor serial = android.os.AsyncTask.SERIAL_EXECUTOR;
        // mTasks is the executor's queue of pending runnables and mActive the one now running.
        // Both are private, so they are read through reflection.
        Field queued = serial.getClass().getDeclaredField("mTasks");
        Field running = serial.getClass().getDeclaredField("mActive");
        queued.setAccessible(true);
        running.setAccessible(true);
        await(() -> {
            // SerialExecutor changes these fields inside its synchronized methods. Reading them
            // under the same monitor sees the queue and the active task together, never between a
            // poll and the assignment.
            synchronized (serial) {
                try {
                    // Settled only when nothing is queued, nothing runs and the main looper is
                    // idle. The looper check covers a result still waiting to be delivered, whose
                    // handler may start another task.
                    return ((Collection<?>) queued.get(serial)).isEmpty() && running.get(serial) == null
                            && shadowOf(Looper.getMainLooper()).isIdle();
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    static List<String> titles(ScrollListReaderActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            // The adapter's items are cursors positioned on each row, so the title column is read
            // from the returned cursor itself.
            Cursor c = (Cursor) a.adapter.getItem(i);
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        return titles;
    }

    static ScrollListReaderActivity.ArticleItemView row(ScrollListReaderActivity a, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Positions are adapter positions, while getChildAt counts from the first visible row:
        // with row 1 at the top, position 2 is child 1.
        return (ScrollListReaderActivity.ArticleItemView) a.listView.getChildAt(position - a.listView.getFirstVisiblePosition());
    }

    static void tap(ScrollListReaderActivity a, int position) {
        ScrollListReaderActivity.ArticleItemView row = row(a, position);
        row.lastClickTime = 0; // as if the last toggle was more than 500 ms ago
        // performItemClick goes through the list's item click listener with the row's adapter id,
        // as a real tap would. Idling afterwards lets the expand and the read mark run.
        a.listView.performItemClick(row, position, a.adapter.getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The context menu a long press on the row builds. */
    static ContextMenu contextMenu(ScrollListReaderActivity a, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        View row = row(a, position);
        a.onCreateContextMenu(menu, a.listView,
                new android.widget.AdapterView.AdapterContextMenuInfo(row, position, a.adapter.getItemId(position)));
        return menu;
    }

    static void contextItem(ScrollListReaderActivity a, int position, int id) {
        MenuItem item = contextMenu(a, position).findItem(id);
        // A hidden item fails the test here rather than being selected anyway.
        assertTrue(item.isVisible());
        a.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean isRead(long articleId) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Provider.articlesUri,
                new String[]{"isRead"}, "_id=?", new String[]{"" + articleId}, null)) {
            // Gives false when the article row no longer exists.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    static long articleId(ScrollListReaderActivity a, int position) {
        return a.adapter.getItemId(position);
    }

    int unread(String path) {
        Integer n = FeedStore.getUnreadCounts(ctx).get(FeedStore.getFeedByUrl(ctx, server.base() + path).id);
        // A feed missing from the counts map is treated as having zero unread.
        return n == null ? 0 : n;
    }

    static int starredCount() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Provider.starredUri,
                new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    String rss2With(String title, String date) throws Exception {
        // The base document is rss2.xml read from the directory named by the stubs.dir property,
        // or from "stubs" when that property is unset.
        String doc = new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir", "stubs"), "feeds", "rss2.xml")),
                StandardCharsets.UTF_8);
        // Adds one item just before the channel end. Its link is built from the date's hash, so
        // items added with different dates get different links.
        return doc.replace("</channel>", "<item><title>" + title + "</title><link>{base}/articles/" + date.hashCode()
                + "</link><pubDate>" + date + "</pubDate><description>new</description></item></channel>");
    }

    Intent nextStarted(ScrollListReaderActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Fails at once when nothing was started, instead of letting a later dereference throw.
        assertNotNull(i);
        return i;
    }

    @Test
    public void listsAFeedNewestOrOldestFirstAndHidesReadOnes() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        assertEquals("Harbour Notes", a.titleView.getText().toString());
        assertEquals(List.of(FERRY, PODCAST, MARKET), titles(a));

        // toggle_sort switches to oldest first, so the market becomes row 0.
        shadowOf(a).clickMenuItem(R.id.toggle_sort);
        await(() -> titles(a).get(0).equals(MARKET));
        assertEquals(List.of(MARKET, PODCAST, FERRY), titles(a));

        // Marks the market, row 0 in this order, read in the store. Hiding read rows then leaves
        // the other two items, still oldest first.
        new FeedItemStore(ctx).markRead(articleId(a, 0));
        shadowOf(a).clickMenuItem(R.id.hide_read);
        await(() -> a.adapter.getCount() == 2);
        assertEquals(List.of(PODCAST, FERRY), titles(a));
        shadowOf(a).clickMenuItem(R.id.show_read);
        await(() -> a.adapter.getCount() == 3);
    }

    @Test
    public void listsACategoryAndAllItems() throws Exception {
        // Two feeds go into the category and a third stays uncategorized. The category view lists
        // 3 + 2 = 5 items, and All items adds rss1.xml's remaining two, for 7.
        long catId = FeedStore.ensureCategory(ctx, "Harbour", null);
        storeFeed("/rss2.xml", "Harbour Notes", catId);
        storeFeed("/atom.xml", "Workshop Log", catId);
        storeFeed("/rss1.xml", "RDF", CategoryInfo.UNCATEGORIZED_ID);

        CategoryInfo category = new CategoryInfo();
        category.id = catId;
        category.name = "Harbour";
        category.feeds = FeedStore.getFeedsInCategory(ctx, catId);
        // Category intents carry no data URI; the CategoryInfo extra alone selects what is listed.
        ScrollListReaderActivity a = open(new Intent().putExtra("category", category));
        await(() -> a.adapter.getCount() == 5);
        assertEquals("Harbour", a.titleView.getText().toString());
        assertEquals("New lathe installed", titles(a).get(0));
        // Rows in a category show each item's feed title. The newest item comes from the Atom
        // feed, followed by one from Harbour Notes.
        assertEquals("Workshop Log", row(a, 0).feedTitleView.getText().toString());
        assertEquals("Harbour Notes", row(a, 1).feedTitleView.getText().toString());

        CategoryInfo all = new CategoryInfo();
        all.id = CategoryInfo.ALL_ITEMS_ID;
        all.name = "All items";
        ScrollListReaderActivity b = open(new Intent().putExtra("category", all));
        await(() -> b.adapter.getCount() == 7);
    }

    /** The intent the main list sends for a category holding the stand-in's RSS 2.0 and Atom feeds. */
    Intent harbourCategory() {
        long catId = FeedStore.ensureCategory(ctx, "Harbour", null);
        storeFeed("/rss2.xml", "Harbour Notes", catId);
        storeFeed("/atom.xml", "Workshop Log", catId);
        CategoryInfo category = new CategoryInfo();
        category.id = catId;
        category.feeds = FeedStore.getFeedsInCategory(ctx, catId);
        return new Intent().putExtra("category", category);
    }

    @Test
    public void starringInACategoryKeepsMarkAllReadOnTheWholeCategory() throws Exception {
        ScrollListReaderActivity a = open(harbourCategory());
        await(() -> a.adapter.getCount() == 5);

        // Starring first writes to the starred table; mark_all_read afterwards must still mark
        // both feeds of the category read.
        row(a, 0).starInStatusLine.performClick();
        await(() -> starredCount() == 1);
        shadowOf(a).clickMenuItem(R.id.mark_all_read);
        await(() -> unread("/rss2.xml") == 0 && unread("/atom.xml") == 0);
    }

    @Test
    public void aFeedSetToExpandOnOpenShowsItsRowsExpandedUntilCollapsed() throws Exception {
        String url = url("/rss2.xml");
        FeedMeta meta = FeedMeta.loadMeta(ctx, url);
        // expandOnOpen is saved in the feed's meta before the reader opens, so it is in place when
        // the reader loads.
        meta.expandOnOpen = true;
        FeedMeta.saveMeta(ctx, url, meta);
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        assertTrue(row(a, 0).expanded && row(a, 1).expanded);

        row(a, 1).collapseButton.performClick();
        // notifyDataSetChanged rebinds the rows, so the collapse of row 1 must survive a rebind
        // while row 0 stays expanded.
        a.adapter.notifyDataSetChanged();
        assertFalse(row(a, 1).expanded);
        assertTrue(row(a, 0).expanded);
    }

    @Test
    public void refreshesOnOpenOnlyWhenTheFeedIsOlderThanAnHour() throws Exception {
        for (String path : new String[]{"/rss2.xml", "/atom.xml"}) {
            String url = url(path);
            FeedStore.saveFeed(ctx, null, url, CategoryInfo.UNCATEGORIZED_ID);
            FeedMeta meta = FeedMeta.loadMeta(ctx, url);
            // 61 and 59 minutes sit just on either side of the one-hour limit: rss2.xml is stale
            // and refreshes on open, while atom.xml is fresh and does not.
            meta.lastUpdated = System.currentTimeMillis() - (path.equals("/rss2.xml") ? 61 : 59) * 60 * 1000L;
            FeedMeta.saveMeta(ctx, url, meta);
        }
        ScrollListReaderActivity stale = openFeed("/rss2.xml", 3);
        assertTrue(stale.feedRefreshStarted);

        ScrollListReaderActivity fresh = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/atom.xml"))));
        settle();
        assertFalse(fresh.feedRefreshStarted);
        // The Atom feed was saved but never loaded, so without a refresh it shows no rows.
        assertEquals(0, fresh.adapter.getCount());

        // With update_on_open turned off, opening rss2.xml again must start no refresh.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("update_on_open", false).commit();
        ScrollListReaderActivity off = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/rss2.xml"))));
        settle();
        assertFalse(off.feedRefreshStarted);
    }

    @Test
    public void pullToRefreshAndReloadFetchTheFeedAgain() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);

        // The served feed gains a newer item, so a fetch grows the list to 4 rows with that item
        // on top.
        server.put("/rss2.xml", rss2With("Lighthouse repainted", "Tue, 08 Dec 2026 10:00:00 GMT"));
        // No swipe gesture is simulated; the layout's private listener is called directly, as a
        // completed pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.swipeRefresh)).onRefresh();
        assertTrue(a.swipeRefresh.isRefreshing());
        await(() -> a.adapter.getCount() == 4);
        assertEquals("Lighthouse repainted", titles(a).get(0));
        await(() -> !a.swipeRefresh.isRefreshing());

        // rss2With starts again from the file on disk, so this feed holds the three originals plus
        // only the new item, and the reloaded list again has 4 rows headed by it.
        server.put("/rss2.xml", rss2With("Regatta moved", "Wed, 09 Dec 2026 10:00:00 GMT"));
        shadowOf(a).clickMenuItem(R.id.reload_feed);
        await(() -> a.adapter.getCount() == 4 && titles(a).get(0).equals("Regatta moved"));
    }

    @Test
    public void tappingARowExpandsItInlineAndMarksItRead() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        long id = articleId(a, 0);
        assertFalse(row(a, 0).expanded);

        tap(a, 0);
        ScrollListReaderActivity.ArticleItemView row = row(a, 0);
        assertTrue(row.expanded);
        assertEquals(View.VISIBLE, row.articleContainer.getVisibility());
        // The expanded row's WebView was loaded with the item's HTML description.
        assertTrue(shadowOf(row.webView).getLastLoadDataWithBaseURL().data.contains("<b>winter timetable</b>"));
        await(() -> isRead(id));
        // Reading one of the three items leaves 2 unread in the feed's count.
        assertEquals(2, unread("/rss2.xml"));
        assertTrue(row.read);
    }

    @Test
    public void anExpandedRowCollapsesByButtonDoubleTapAndBack() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        tap(a, 0);
        ScrollListReaderActivity.ArticleItemView row = row(a, 0);
        row.lastClickTime = 0;
        row.collapseButton.performClick();
        assertFalse(row.expanded);
        assertEquals(View.GONE, row.articleContainer.getVisibility());
        // Unread rows show a green status dot. Once row 0 is read its tint changes, while the
        // still unread row 1 stays green.
        int green = a.getColor(R.color.green_dot_color);
        await(() -> row(a, 0).statusDot.getImageTintList().getDefaultColor() != green);
        assertEquals(green, row(a, 1).statusDot.getImageTintList().getDefaultColor());

        tap(a, 0);
        row = row(a, 0);
        row.lastClickTime = 0;
        long t = SystemClock.uptimeMillis();
        // A down and an up at 10,10 make a single tap, which keeps the row open. A second down 100
        // ms after the first counts as a double tap and collapses the row.
        row.onTouch(row.webView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.onTouch(row.webView, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(row.expanded);
        row.onTouch(row.webView, MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(row.expanded);

        tap(a, 0);
        row(a, 0).lastClickTime = 0;
        // With a row expanded, the first back press only collapses it. The second press, with
        // nothing expanded, finishes the reader.
        a.getActionBar().getCustomView().findViewById(R.id.back_button).performClick();
        assertFalse(row(a, 0).expanded);
        assertFalse(a.isFinishing());
        a.getActionBar().getCustomView().findViewById(R.id.back_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void starringCopiesTheArticleToStarredAndUnstarringRemovesIt() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        // Stars one row with the status-line star and another with the context item. Once an
        // article is starred, its context item is titled remove_star.
        row(a, 0).starInStatusLine.performClick();
        await(() -> starredCount() == 1);
        assertTrue(row(a, 0).starred);
        contextItem(a, 2, R.id.toggle_star);
        await(() -> starredCount() == 2);
        assertEquals(a.getString(R.string.remove_star), contextMenu(a, 2).findItem(R.id.toggle_star).getTitle().toString());

        ScrollListReaderActivity starred = open(new Intent(Intent.ACTION_VIEW, Uri.parse("starred:")));
        await(() -> starred.adapter.getCount() == 2);
        // The starred view lists the ferry and the market in the same newest-first order they have
        // in the feed.
        assertEquals(List.of(FERRY, MARKET), titles(starred));
        assertTrue(row(starred, 0).starred);

        // Both are unstarred from inside the starred view. Toggling the sort requeries the list,
        // which must then hold no rows.
        row(starred, 0).starInStatusLine.performClick();
        contextItem(starred, 1, R.id.toggle_star);
        await(() -> starredCount() == 0);
        shadowOf(starred).clickMenuItem(R.id.toggle_sort);
        await(() -> starred.adapter.getCount() == 0);
    }

    @Test
    public void starringAgainInTheStarredViewStarsThatArticle() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        // The guid is read from the feed row before starring, so the re-starred copy can be
        // checked against it.
        String guid = row(a, 2).guid;
        contextItem(a, 2, R.id.toggle_star);
        await(() -> starredCount() == 1);
        ScrollListReaderActivity starred = open(new Intent(Intent.ACTION_VIEW, Uri.parse("starred:")));
        await(() -> starred.adapter.getCount() == 1);
        // Unstarring in the starred view deletes the starred copy while the row stays on screen.
        // Starring that row again must recreate the copy with the same guid.
        row(starred, 0).starInStatusLine.performClick();
        await(() -> starredCount() == 0);
        row(starred, 0).starInStatusLine.performClick();
        await(() -> starredCount() == 1);
        try (Cursor c = ctx.getContentResolver().query(Provider.starredUri, new String[]{"guid"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(guid, c.getString(0));
        }
    }

    @Test
    public void contextMenuMarksReadUnreadAboveAndBelow() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        long[] ids = {articleId(a, 0), articleId(a, 1), articleId(a, 2)};

        // After marking read, mark_read is hidden for that row.
        contextItem(a, 0, R.id.mark_read);
        await(() -> isRead(ids[0]));
        assertFalse(contextMenu(a, 0).findItem(R.id.mark_read).isVisible());
        contextItem(a, 0, R.id.mark_unread);
        await(() -> !isRead(ids[0]));

        // mark_read_below covers the chosen row and those after it, so from row 1 it marks rows 1
        // and 2. mark_read_above covers the chosen row and those before it, so from row 2 it marks
        // all three.
        contextItem(a, 1, R.id.mark_read_below);
        await(() -> isRead(ids[1]) && isRead(ids[2]));
        assertFalse(isRead(ids[0]));
        contextItem(a, 2, R.id.mark_unread);
        await(() -> !isRead(ids[2]));
        contextItem(a, 2, R.id.mark_read_above);
        await(() -> isRead(ids[0]) && isRead(ids[1]) && isRead(ids[2]));
    }

    @Test
    public void markAllReadAndUnreadAndCloseWhenAsked() throws Exception {
        // A second feed with 2 unread items shows that mark_all_read only touches the open feed.
        storeFeed("/atom.xml", "Workshop Log", CategoryInfo.UNCATEGORIZED_ID);
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        shadowOf(a).clickMenuItem(R.id.mark_all_read);
        await(() -> unread("/rss2.xml") == 0);
        assertEquals(2, unread("/atom.xml"));
        assertFalse(a.isFinishing());
        // The visible rows pick up the new read state without the reader being reopened.
        await(() -> row(a, 0) != null && row(a, 0).read);

        shadowOf(a).clickMenuItem(R.id.mark_all_unread);
        await(() -> unread("/rss2.xml") == 3);

        // With mark_all_read_closes set, the reader finishes at once while the marking completes
        // in the background.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("mark_all_read_closes", true).commit();
        shadowOf(a).clickMenuItem(R.id.mark_all_read);
        assertTrue(a.isFinishing());
        await(() -> unread("/rss2.xml") == 0);
    }

    @Test
    public void deletesOneArticleAndAllInViewAfterConfirming() throws Exception {
        storeFeed("/atom.xml", "Workshop Log", CategoryInfo.UNCATEGORIZED_ID);
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        // Deleting the podcast leaves the ferry and the market.
        contextItem(a, 1, R.id.delete);
        await(() -> a.adapter.getCount() == 2);
        assertEquals(List.of(FERRY, MARKET), titles(a));

        // delete_articles asks for confirmation first. The dialog fragment is found by its tag and
        // confirmed with its positive button.
        shadowOf(a).clickMenuItem(R.id.delete_articles);
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmDeleteDialog confirm = (ConfirmDeleteDialog) a.getFragmentManager().findFragmentByTag("dialog_confirm_delete");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> a.adapter.getCount() == 0);
        // The Atom feed keeps its 2 unread items, so only the articles in this view were deleted.
        assertEquals(2, unread("/atom.xml"));
    }

    @Test
    public void rowButtonsOpenShareCommentFullscreenAndSaveForLater() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        String link = server.base() + "/articles/ferry";
        tap(a, 0);
        ScrollListReaderActivity.ArticleItemView row = row(a, 0);
        // Drains any start the tap queued, so each nextStarted below sees only what its own button
        // started.
        shadowOf(a).getNextStartedActivity();

        row.openButton.performClick();
        Intent open = nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(link, open.getDataString());

        row.mobilizeButton.performClick();
        // Mobilize opens an external converter URL that ends with the encoded article link.
        assertTrue(nextStarted(a).getDataString().endsWith(Uri.encode(link)));

        row.shareButton.performClick();
        // Share goes through a chooser whose EXTRA_INTENT carries an HTML share with the link in
        // its text.
        Intent share = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", share.getType());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));

        // The ferry has a comments feed, so its comments button is shown and opens
        // PreviewFeedActivity on that feed with the comments action.
        assertEquals(View.VISIBLE, row.commentsButton.getVisibility());
        row.commentsButton.performClick();
        Intent comments = nextStarted(a);
        assertEquals("com.valrebex.ACTION_VIEW_COMMENTS", comments.getAction());
        assertEquals(server.base() + "/comments.xml", comments.getDataString());
        assertEquals(PreviewFeedActivity.class.getName(), comments.getComponent().getClassName());

        row.fullscreenButton.performClick();
        Intent fullscreen = nextStarted(a);
        assertEquals(FullscreenReaderActivity.class.getName(), fullscreen.getComponent().getClassName());
        // The fullscreen intent carries the feed URL as data and the article id as the articleId
        // extra.
        assertEquals(server.base() + "/rss2.xml", fullscreen.getDataString());
        assertEquals(articleId(a, 0), fullscreen.getLongExtra("articleId", 0));

        a.findViewById(R.id.button_save_to_pocket).performClick();
        // Save-for-later starts its login activity in this setup.
        assertEquals(PocketLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void contextItemsOpenShareCopyCommentFullscreenSourceAndSaveForLater() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        String link = server.base() + "/articles/ferry";

        contextItem(a, 0, R.id.open_in_browser);
        assertEquals(link, nextStarted(a).getDataString());
        contextItem(a, 0, R.id.open_mobilized_link);
        assertTrue(nextStarted(a).getDataString().endsWith(Uri.encode(link)));
        contextItem(a, 0, R.id.share_article);
        assertEquals("text/html", ((Intent) nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        contextItem(a, 0, R.id.share_link);
        Intent shareLink = nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shareLink.getType());
        assertEquals(link, shareLink.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(a, 0, R.id.copy_link);
        // copy_link puts the bare link on the clipboard.
        assertEquals(link, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        contextItem(a, 0, R.id.view_comments);
        assertEquals(server.base() + "/comments.xml", nextStarted(a).getDataString());
        // The market row has no comments feed, so its comments item is hidden.
        assertFalse(contextMenu(a, 2).findItem(R.id.view_comments).isVisible());
        contextItem(a, 1, R.id.open_fullscreen);
        assertEquals(articleId(a, 1), nextStarted(a).getLongExtra("articleId", 0));
        contextItem(a, 0, R.id.read_it_later);
        assertEquals(PocketLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        // show_source opens a dialog whose message is the raw HTML description, with its tags
        // included.
        contextItem(a, 0, R.id.show_source);
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(source).getMessage().toString().contains("<b>winter timetable</b>"));
    }

    @Test
    public void menuTogglesStatusLineButtonsAndTheme() throws Exception {
        // theme_automatic is turned off before opening; the test then expects toggle_theme to flip
        // isDarkTheme.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("theme_automatic", false).commit();
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        tap(a, 0);
        // Hiding the status line affects collapsed rows only: row 1 loses it while the expanded
        // row 0 keeps it.
        assertEquals(View.VISIBLE, row(a, 1).statusLine.getVisibility());
        shadowOf(a).clickMenuItem(R.id.toggle_status_line);
        await(() -> row(a, 1).statusLine.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(a, 0).statusLine.getVisibility());

        // Hiding the buttons sets the container's height to 0 and stores the setting, which is
        // read back through Settings.isActionButtons.
        assertTrue(row(a, 0).buttonsContainer.getLayoutParams().height != 0);
        shadowOf(a).clickMenuItem(R.id.toggle_buttons);
        await(() -> row(a, 0).buttonsContainer.getLayoutParams().height == 0);
        assertFalse(Settings.isActionButtons(ctx));

        boolean dark = Settings.isDarkTheme(ctx);
        shadowOf(a).clickMenuItem(R.id.toggle_theme);
        assertEquals(!dark, Settings.isDarkTheme(ctx));
        // The theme change recreates the reader. The controller now holds the new instance, which
        // uses the flipped theme, and the old one is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        ScrollListReaderActivity recreated = controllers.get(0).get();
        assertTrue(a.isDestroyed());
        assertEquals(!dark, recreated.darkTheme);
    }

    @Test
    public void readingOptionsApplyToTheOpenArticleAtOnce() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        tap(a, 0);
        shadowOf(a).clickMenuItem(R.id.reading_options);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((TextOptionsDialog) a.getFragmentManager()
                .findFragmentByTag(TextOptionsDialog.TAG)).getDialog();
        ScrollListReaderActivity.ArticleItemView row = row(a, 0);

        SeekBar font = dialog.findViewById(R.id.seekBar_fontSize);
        // The font seek bar at its maximum gives size 10 + max, and the open article's WebView
        // takes that size at once.
        font.setProgress(font.getMax());
        assertEquals(Settings.getFontSize(ctx), row.webView.getSettings().getDefaultFontSize());
        assertEquals(10 + font.getMax(), Settings.getFontSize(ctx));

        ((SeekBar) dialog.findViewById(R.id.seekBar_titleFontSize)).setProgress(0);
        // Title size progress 0 gives 10 sp. The view reports pixels, so dividing by scaledDensity
        // converts back, within half a unit.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, row(a, 0).titleView.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.5);

        ((SeekBar) dialog.findViewById(R.id.seekBar_spacing)).setProgress(5);
        // Spacing progress 5 reloads the article with a line height of 150%.
        assertTrue(shadowOf(row.webView).getLastLoadDataWithBaseURL().data.contains("line-height:150%"));
    }

    @Test
    public void serifFontAppliesWhenNoFontSizeIsSet() throws Exception {
        // A font_size of "0" means no size is set; the serif preference must still reach the
        // WebView's standard font family.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("font_size", "0")
                .putBoolean("use_serif_font", true).commit();
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        tap(a, 0);
        assertEquals("serif", row(a, 0).webView.getSettings().getStandardFontFamily());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheArticleInTheSidePane() throws Exception {
        ScrollListReaderActivity a = openFeed("/rss2.xml", 3);
        assertTrue(a.twoPane);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_container).getVisibility());
        assertTrue(shadowOf(a.readerFragment.webView).getLastLoadDataWithBaseURL().data.contains("<b>winter timetable</b>"));

        // A tap in two-pane mode shows that article in the ItemDetailsFragment and leaves the
        // row's inline container hidden, while still marking the article read.
        tap(a, 2);
        long id = articleId(a, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ItemDetailsFragment pane = (ItemDetailsFragment) a.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(id, pane.getItemId());
        assertTrue(shadowOf(pane.webView).getLastLoadDataWithBaseURL().data.contains("Stalls open at five"));
        assertEquals(View.GONE, row(a, 2).articleContainer.getVisibility());
        await(() -> isRead(id));
    }

    @Test
    public void loadsEndingAfterTheReaderIsLeftOrRecreatedAreDropped() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("theme_automatic", false).commit();
        // With the queue held, the starred reader is left and destroyed before its load ends, and
        // the feed reader is recreated by a theme toggle. Releasing the queue lets both old loads
        // finish. Their results must be dropped, and only the recreated reader, now
        // controllers.get(1), shows its 3 rows.
        CountDownLatch hold = holdTasks();
        ScrollListReaderActivity starred = open(new Intent(Intent.ACTION_VIEW, Uri.parse("starred:")));
        starred.getActionBar().getCustomView().findViewById(R.id.back_button).performClick();
        controllers.get(0).pause().stop().destroy();
        ScrollListReaderActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url("/rss2.xml"))));
        shadowOf(a).clickMenuItem(R.id.toggle_theme);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isDestroyed());
        hold.countDown();
        await(() -> controllers.get(1).get().adapter.getCount() == 3);
    }

    /** Sends the login dialog with wrong (empty) credentials, then leaves before the refetch ends. */
    static void loginAndLeave(android.app.Activity a, ActivityController<?> c) throws Exception {
        // Waits for the credentials dialog that the private feed brings up.
        await(() -> a.getFragmentManager().findFragmentByTag("dialog") instanceof CredentialsDialog);
        // The queue is held before sending, so the refetch cannot finish until the reader is
        // destroyed. After release, workers and tasks are awaited so that anything run on the dead
        // reader happens inside this test.
        CountDownLatch hold = holdTasks();
        ((AlertDialog) ((CredentialsDialog) a.getFragmentManager().findFragmentByTag("dialog")).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.finish();
        c.pause().stop().destroy();
        hold.countDown();
        MainListTest.awaitWorkers();
        settle();
    }

    @Test
    public void aLoginFailingAfterTheReaderIsLeftAsksNothing() throws Exception {
        Uri data = Uri.parse(url("/private/members.xml"));
        // The same sequence runs for both reader classes, each on its own controller.
        loginAndLeave(open(new Intent(Intent.ACTION_VIEW, data)), controllers.get(0));
        loginAndLeave(openTwin(new Intent(Intent.ACTION_VIEW, data)), twins.get(0));
    }

    @Test
    public void theTwinLeftDuringARefreshReloadsNothing() throws Exception {
        ReaderActivity2 r = openTwin(new Intent(Intent.ACTION_VIEW, Uri.parse("starred:")));
        settle();
        // reload_feed queues behind the held task, and the twin is destroyed before it runs;
        // settle then lets the refresh end with no reader left to reload.
        CountDownLatch hold = holdTasks();
        shadowOf(r).clickMenuItem(R.id.reload_feed);
        r.finish();
        twins.get(0).pause().stop().destroy();
        hold.countDown();
        settle();
    }

    @Test
    public void theTwinExpandsOnOpenShowsCommentsSkipsAMissingLinkAndMarksBelowAStar() throws Exception {
        // A hand-built feed. The first item has no link but has a comments feed; the second has a
        // link and no comments.
        server.put("/twin.xml", "<rss version='2.0' xmlns:wfw='http://wellformedweb.org/CommentAPI/'><channel><title>Twin</title>"
                + "<item><title>No link</title><guid isPermaLink='false'>t1</guid><pubDate>Mon, 07 Dec 2026 09:00:00 GMT</pubDate>"
                + "<description>a</description><wfw:commentRss>{base}/comments.xml</wfw:commentRss></item>"
                + "<item><title>Linked</title><link>{base}/articles/t2</link><pubDate>Sun, 06 Dec 2026 09:00:00 GMT</pubDate>"
                + "<description>b</description></item></channel></rss>");
        String url = url("/twin.xml");
        FeedMeta meta = FeedMeta.loadMeta(ctx, url);
        meta.expandOnOpen = true;
        FeedMeta.saveMeta(ctx, url, meta);
        ReaderActivity2 r = openTwin(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        await(() -> r.adapter.getCount() == 2);
        assertTrue(twinRow(r, 0).expanded && twinRow(r, 1).expanded);

        // The menu is built on row 0 after starring it. Comments are enabled there, opening in a
        // browser starts nothing for a linkless item, and mark_read_below from row 0 marks both
        // rows.
        twinRow(r, 0).starView.performClick();
        ContextMenuBuilder menu = new ContextMenuBuilder(r);
        r.onCreateContextMenu(menu, r.listView, new android.widget.AdapterView.AdapterContextMenuInfo(twinRow(r, 0), 0, 0));
        assertTrue(menu.findItem(R.id.view_comments).isEnabled());
        r.onContextItemSelected(menu.findItem(R.id.open_in_browser));
        assertNull(shadowOf(r).getNextStartedActivity());
        r.onContextItemSelected(menu.findItem(R.id.mark_read_below));
        await(() -> isRead(r.adapter.getItemId(0)) && isRead(r.adapter.getItemId(1)));
    }

    @Test
    public void theTwinKeepsMarkAllReadOnTheCategoryAfterAStar() throws Exception {
        ReaderActivity2 r = openTwin(harbourCategory());
        await(() -> r.adapter.getCount() == 5);
        // Mirrors the list reader's category test: a star must not narrow mark_all_read to less
        // than both feeds of the category.
        twinRow(r, 0).starView.performClick();
        await(() -> starredCount() == 1);
        shadowOf(r).clickMenuItem(R.id.mark_all_read);
        await(() -> unread("/rss2.xml") == 0 && unread("/atom.xml") == 0);
    }
}
