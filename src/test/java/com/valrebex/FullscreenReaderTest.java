/*
 * Drives FullscreenReaderActivity the way a user reaches it. openList loads a feed served by
 * FeedServer into ScrollListReaderActivity. openFullscreen builds that list's row context menu,
 * picks the fullscreen item and launches the intent it produced. The tests then check the reader's
 * effects by querying Provider directly through isRead and starredCount, so each assertion sees
 * what reached the database rather than what a view shows. Every controller opened goes into
 * controllers, so tearDown can close them all once background work has ended and before the server
 * stops.
 */
package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.SlidingDrawer;

import androidx.viewpager.widget.ViewPager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import feed.store.ArticleStateCache;
import stubs.FeedServer;

/**
 * The fullscreen reader as the list reader starts it, on the feed stand-in's rss2.xml (newest
 * first: ferry, podcast, market): paging marks read, and the drawer's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenReaderTest {
    Application app;
    FeedServer server;
    /**
     * Holds every activity a test builds, the list and each fullscreen reader alike.
     * ListReaderTest.closeReaders skips any that are already destroyed, so a test that destroys
     * one itself causes no second destroy.
     */
    final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set for each test and cleared again in tearDown, so the flag never carries over into
        // code run outside these tests.
        Provider.databaseSeeded = true;
        FeedLoadingTest.forgetFeedMeta();
        server = new FeedServer(0);
    }

    @After
    public void tearDown() throws Exception {
        // Readers are closed before the server stops. closeReaders first waits for worker threads
        // and reader tasks, so none of them is still fetching from the server when it goes away.
        ListReaderTest.closeReaders(controllers);
        server.stop();
        Provider.databaseSeeded = false;
    }

    /** Opens a feed of the stand-in in the list reader as the main list does and waits for its rows. */
    static ScrollListReaderActivity openList(FeedServer server, String path, int rows, List<ActivityController<?>> controllers) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A path starting with a slash is resolved against the server, so "/rss2.xml" becomes
        // base() + "/rss2.xml". Anything else, such as "starred:", is used as the URI unchanged.
        String url = path.startsWith("/") ? server.base() + path : path;
        ActivityController<ScrollListReaderActivity> c = Robolectric.buildActivity(ScrollListReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, ScrollListReaderActivity.class));
        controllers.add(c);
        ScrollListReaderActivity list = c.setup().get();
        // Waits for the laid-out child views as well as the adapter rows, because callers fetch
        // rows with getChildAt, which returns null until the list has laid them out.
        await(() -> list.adapter.getCount() == rows && list.listView.getChildCount() == rows);
        return list;
    }

    /** The row's context item "open fullscreen", then the activity it starts. */
    ActivityController<FullscreenReaderActivity> openFullscreen(ScrollListReaderActivity list, int position) throws Exception {
        // Builds the menu as a long press would. The menu info carries the row view, its position
        // and its adapter id, which the list uses to pick the article.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.listView, new AdapterView.AdapterContextMenuInfo(
                list.listView.getChildAt(position), position, list.adapter.getItemId(position)));
        MenuItem item = menu.findItem(R.id.open_fullscreen);
        list.onContextItemSelected(item);
        // Robolectric records activity starts rather than performing them, so the intent the menu
        // item produced is taken here and launched by hand below.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(FullscreenReaderActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FullscreenReaderActivity> c = Robolectric.buildActivity(FullscreenReaderActivity.class, intent);
        controllers.add(c);
        FullscreenReaderActivity f = c.setup().get();
        // currentArticle is set once the reader has loaded the chosen article; returning earlier
        // would let the caller's assertions race that load.
        await(() -> f.currentArticle != null);
        return c;
    }

    boolean isRead(long id) {
        try (Cursor c = app.getContentResolver().query(Provider.articlesUri, new String[]{"isRead"},
                "_id=?", new String[]{"" + id}, null)) {
            // A missing article row gives false, as does any isRead value other than 1.
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    int starredCount(String guid) {
        try (Cursor c = app.getContentResolver().query(Provider.starredUri, new String[]{"guid"},
                "guid=?", new String[]{guid}, null)) {
            // Counts starred rows whose guid equals the given string. The tests pass an article
            // link, which is what these feeds' starred rows hold as guid.
            return c.getCount();
        }
    }

    @Test
    public void opensOnTheChosenArticleAndMarksEachPageViewedRead() throws Exception {
        ScrollListReaderActivity list = openList(server, "/rss2.xml", 3, controllers);
        long ferry = list.adapter.getItemId(0), podcast = list.adapter.getItemId(1), market = list.adapter.getItemId(2);
        // Position 1 is the podcast, so the pager must open on page 1 of 3 rather than on the
        // first article.
        ActivityController<FullscreenReaderActivity> c = openFullscreen(list, 1);
        FullscreenReaderActivity f = c.get();
        ViewPager pager = f.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Harbour podcast, episode 1", f.currentArticle.title);
        // Showing a page marks its article read in the database asynchronously, hence the await
        // rather than a direct assertion.
        await(() -> isRead(podcast));

        pager.setCurrentItem(2);
        assertEquals("Fish market opens early", f.currentArticle.title);
        await(() -> isRead(market));
        // The ferry was never the current page, so paging between the others must leave it unread.
        assertFalse(isRead(ferry));

        // back in the list, its rows show what was read
        assertTrue(ArticleStateCache.get(market).read);
        // The fullscreen reader is destroyed and the list resumed by hand, as returning to it
        // would do. Idling the looper lets the rows rebind; row 2 is the market, read in the
        // pager, and row 0 is the ferry.
        c.pause().stop().destroy();
        list.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ScrollListReaderActivity.ArticleItemView) list.listView.getChildAt(2)).read);
        assertFalse(((ScrollListReaderActivity.ArticleItemView) list.listView.getChildAt(0)).read);
    }

    @Test
    public void drawerStarsOpensMobilizesSharesAndKeepsItsState() throws Exception {
        ScrollListReaderActivity list = openList(server, "/rss2.xml", 3, controllers);
        ActivityController<FullscreenReaderActivity> c = openFullscreen(list, 0);
        FullscreenReaderActivity f = c.get();
        String link = server.base() + "/articles/ferry";

        // The first click stars the ferry and the second removes the star, each awaited in the
        // starred table. The star also shows in ArticleStateCache, the state the list rows read.
        f.findViewById(R.id.button_star).performClick();
        await(() -> starredCount(link) == 1);
        assertTrue(ArticleStateCache.get(f.currentArticle.id).starred);
        f.findViewById(R.id.button_star).performClick();
        await(() -> starredCount(link) == 0);

        f.findViewById(R.id.button_open).performClick();
        assertEquals(link, shadowOf(f).getNextStartedActivity().getDataString());
        f.findViewById(R.id.button_mobilize).performClick();
        // Mobilize opens a fixed external converter with the article link encoded as its u
        // parameter.
        assertEquals("http://www.google.com/gwt/n?u=" + Uri.encode(link), shadowOf(f).getNextStartedActivity().getDataString());
        f.findViewById(R.id.button_share).performClick();
        // Share starts a chooser, so the real share intent is taken from its EXTRA_INTENT.
        Intent share = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", share.getType());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));

        SlidingDrawer drawer = f.findViewById(R.id.drawer);
        assertFalse(drawer.isOpened());
        drawer.animateOpen();
        // animateOpen only completes after its animation has run, so the main looper is advanced
        // by one second of virtual time before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isOpened());
        c.pause().stop().destroy();
        // A new reader instance on the same article opens with the drawer still open, so the
        // drawer's state outlives the activity.
        FullscreenReaderActivity again = openFullscreen(list, 0).get();
        assertTrue(((SlidingDrawer) again.findViewById(R.id.drawer)).isOpened());
    }

    @Test
    public void starringAgainInTheStarredViewStarsThatArticleUnderItsFeed() throws Exception {
        ScrollListReaderActivity list = openList(server, "/rss2.xml", 3, controllers);
        String link = server.base() + "/articles/market";
        // Stars the market from the feed list, then opens the starred view, which holds just that
        // one article.
        openFullscreen(list, 2).get().findViewById(R.id.button_star).performClick();
        await(() -> starredCount(link) == 1);
        FullscreenReaderActivity f = openFullscreen(openList(server, "starred:", 1, controllers), 0).get();
        // Unstars and then stars again from inside the starred view. The second star must still
        // record the article's own feed, although the starred view is not a feed.
        f.findViewById(R.id.button_star).performClick();
        await(() -> starredCount(link) == 0);
        f.findViewById(R.id.button_star).performClick();
        // No await is possible on a starred count that goes back to 1 here, so settle waits for
        // the star task to finish before the table is read.
        ListReaderTest.settle();
        try (Cursor c = app.getContentResolver().query(Provider.starredUri, new String[]{"guid", "feedUrl"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The one starred row must hold the market link as guid and rss2.xml's URL as feedUrl;
            // the two are joined with a space so a single comparison checks both.
            assertEquals(link + " " + server.base() + "/rss2.xml", c.getString(0) + " " + c.getString(1));
        }
    }
}
