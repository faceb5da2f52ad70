package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import app.feeds.FeedStore;
import cache.ImageCache;
import dialogs.CredentialsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.FeedServer;

/**
 * Fetching and storing feeds: the reader opening a feed URL not stored yet, reloading it, a
 * password-protected feed, and Feed.loadContent on each format and on failures, all against the
 * feed stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedLoadingTest {
    /**
     * The application context, shared by every store, provider and preference call in these tests.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        // Runs before the new server exists, so no FeedMeta lookup in this test can see an entry
        // left by an earlier one on a reused port.
        forgetFeedMeta();
        server = new FeedServer(0);
    }

    @After
    public void stopServer() throws Exception {
        // Workers and reader tasks are drained before the server stops, so no fetch still in
        // flight meets a closed port and fails after its test has ended.
        MainListTest.awaitWorkers();
        ListReaderTest.settle(); // no reader task of this test may end in the next one
        server.stop();
    }

    /**
     * Forgets what earlier tests left in FeedMeta's cache, which lives as long as the process:
     * a stand-in's port, and so a feed URL with its credentials or settings, can come round again.
     */
    static void forgetFeedMeta() throws Exception {
        // The field is private and static, so it is reached by reflection; if it is renamed,
        // getDeclaredField throws NoSuchFieldException and every test in both classes fails in
        // setup.
        Field cache = FeedMeta.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void openingANewFeedUrlFetchesStoresAndListsIt() {
        String url = server.base() + "/rss2.xml";
        ScrollListReaderActivity reader = open(url);
        // The activity loads in the background, so the test polls until all three fixture items
        // reach the list before it checks the store.
        await(() -> reader.adapter.getCount() == 3);

        FeedInfo fi = FeedStore.getFeedByUrl(ctx, url);
        assertEquals("Harbour Notes", fi.title);
        assertEquals("Harbour Notes", ((TextView) reader.findViewById(R.id.title)).getText().toString());
        // column sorts by pubDate DESC, so this list is the fixture's items newest first.
        assertEquals(List.of("Ferry timetable changes", "Harbour podcast, episode 1", "Fish market opens early"),
                column(fi.id, "title"));
    }

    @Test
    public void reloadAddsOnlyNewItemsAndTrimsToMaxMessages() {
        String url = server.base() + "/rss2.xml";
        ScrollListReaderActivity reader = open(url);
        await(() -> reader.adapter.getCount() == 3);
        // maxMessages is lowered and saved before the reload, so the reload's trim step uses a
        // limit of 3.
        FeedMeta meta = FeedMeta.loadMeta(ctx, url);
        meta.maxMessages = 3;
        FeedMeta.saveMeta(ctx, url, meta);
        // The new body holds one unseen item and two already stored; if those two were inserted
        // again, the title column would hold duplicates and the expected list would never match.
        server.put("/rss2.xml", "<rss version=\"2.0\"><channel><title>Harbour Notes</title>"
                + item("Lighthouse repainted", "lighthouse", "Tue, 08 Dec 2026 08:00:00 GMT")
                + item("Ferry timetable changes", "ferry", "Mon, 07 Dec 2026 09:00:00 GMT")
                + item("Fish market opens early", "market", "Sat, 05 Dec 2026 06:15:00 GMT")
                + "</channel></rss>");

        // Triggers the reload through the options menu, exactly as a tap would.
        shadowOf(reader).clickMenuItem(R.id.reload_feed);
        // the insert and the trim are two steps of the reload: wait for the state after both
        List<String> expected = List.of("Lighthouse repainted", "Ferry timetable changes", "Harbour podcast, episode 1");
        // Worked example: 3 stored plus 1 new makes 4, and the trim to 3 drops the oldest, the
        // market item; the podcast item stays even though the feed no longer lists it, because it
        // is newer.
        await(() -> column(FeedStore.getFeedByUrl(ctx, url).id, "title").equals(expected)
                && reader.adapter.getCount() == 3);
    }

    @Test
    public void protectedFeedAsksForCredentialsThenLoads() {
        String url = server.base() + "/private/members.xml";
        ScrollListReaderActivity reader = open(url);
        // The first fetch of this path is refused, as the -401 in
        // failedLoadsReportAnErrorAndStoreNothing shows, so the reader asks for a login.
        AlertDialog dialog = waitForCredentialsDialog(reader);
        ((EditText) dialog.findViewById(R.id.username_edit)).setText(FeedServer.USER);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(FeedServer.PASSWORD);
        // Submitting the dialog retries the fetch with these credentials; the single item in the
        // list proves the retry got through.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> reader.adapter.getCount() == 1);

        FeedMeta meta = FeedMeta.loadMeta(ctx, url);
        assertEquals(FeedServer.USER, meta.getUsername());
        assertEquals(FeedServer.PASSWORD, meta.getPassword());
        // The stored form of the password must differ from the plain text, while getPassword still
        // returns the plain value.
        assertTrue(!FeedServer.PASSWORD.equals(meta.getEncryptedPassword()));
        assertEquals("Members Bulletin", FeedStore.getFeedByUrl(ctx, url).title);
    }

    @Test
    public void cancellingTheCredentialsDialogClosesTheReader() {
        ScrollListReaderActivity reader = open(server.base() + "/private/members.xml");
        waitForCredentialsDialog(reader).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The finish runs from a posted task, so the main looper is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void eachFormatIsParsedAndStored() {
        String base = server.base();
        // loadContent returns 0 on success; the failure test shows a negative HTTP status or -1
        // otherwise.
        assertEquals(0, load("/rss2.xml").loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        long rss2 = FeedStore.getFeedByUrl(ctx, base + "/rss2.xml").id;
        assertEquals(List.of("<p>The <b>winter timetable</b> starts next week.</p>", "Talking to the lighthouse keeper.",
                "Stalls open at five from Saturday."), column(rss2, "content"));
        // Index 0 is the newest article, because column sorts by pubDate descending.
        assertEquals(base + "/comments.xml", column(rss2, "commentsRss").get(0));
        assertEquals("Ada Quay", column(rss2, "author").get(0));
        assertEquals("Transport", column(rss2, "categories").get(0));
        assertEquals(base + "/media/episode.mp3", column(rss2, "enclosureUrl").get(1));
        assertEquals("audio/mpeg", column(rss2, "enclosureType").get(1));
        // Every column is read with getString, so the numeric length comes back as text.
        assertEquals("2048", column(rss2, "enclosureLength").get(1));

        Feed rss1 = load("/rss1.xml");
        assertEquals(0, rss1.loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        assertEquals("Garden Journal", rss1.getTitle());
        long rss1Id = FeedStore.getFeedByUrl(ctx, base + "/rss1.xml").id;
        assertEquals(List.of("First frost", "Seed catalogue arrived"), column(rss1Id, "title"));
        assertEquals("Ben Marrow", column(rss1Id, "author").get(0));
        // pubDate is stored as epoch milliseconds, so the expected value is the parsed time turned
        // into a string.
        assertEquals(CommonUtil.parseDate("2026-12-08T07:00:00Z").getTime() + "", column(rss1Id, "pubDate").get(0));

        assertEquals(0, load("/atom.xml").loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        FeedInfo atom = FeedStore.getFeedByUrl(ctx, base + "/atom.xml");
        assertEquals("Workshop Log", atom.title);
        assertEquals(List.of("<p>It turns <i>beautifully</i>.</p>", "Everyone needs the refresher by Friday."),
                column(atom.id, "content"));
        assertEquals(List.of(base + "/workshop/lathe", base + "/workshop/safety"), column(atom.id, "link"));
        assertEquals("Cleo Spindle", column(atom.id, "author").get(0));
    }

    @Test
    public void failedLoadsReportAnErrorAndStoreNothing() {
        Feed missing = load("/missing.xml");
        assertEquals(-404, missing.loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        assertTrue(!missing.isSuccess());
        // Without an activity there is no dialog to ask for a login, so the refusal reaches the
        // caller as -401.
        assertEquals(-401, load("/private/members.xml").loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));

        Feed broken = load("/broken.xml");
        assertEquals(-1, broken.loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        assertNotNull(broken.getError());
        assertNull(FeedStore.getFeedByUrl(ctx, server.base() + "/broken.xml"));
        assertNull(FeedStore.getFeedByUrl(ctx, server.base() + "/missing.xml"));
        // The whole articles table must be empty; this relies on Robolectric giving each test a
        // fresh database.
        try (Cursor c = ctx.getContentResolver().query(Provider.articlesUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aWebPageOpenedAsAFeedIsALoadErrorAndStoresNothing() {
        // An HTML page served where a feed is expected must fail to parse rather than be stored as
        // an empty feed.
        server.put("/page.html", "<html><head><title>Moved</title></head><body><p>This site moved.</p></body></html>");
        open(server.base() + "/page.html");
        // The error shows only as a toast, so the test waits until the latest toast carries the
        // loading error text.
        await(() -> ctx.getString(R.string.feed_loading_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(FeedStore.getFeedByUrl(ctx, server.base() + "/page.html"));
    }

    @Test
    public void aFeedWithALoginInItsUrlGetsItsIconFromItsOwnHost() {
        // the login is an e-mail address, as many sites use
        String url = server.base().replace("//", "//ada%40example.org:secret@") + "/rss2.xml";
        open(url);
        await(() -> FaviconCache.getCachedIcon(ctx, url) != null);
    }

    @Test
    public void imagesCutOffOrOverTwoMegabytesAreNotKeptInTheCache() {
        // Committed synchronously before the load, so the setting already applies when this feed's
        // images are queued.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cache_images", "3").commit();
        // 3 << 20 is 3,145,728 bytes, over the 2,097,152 bytes of two megabytes.
        server.put("/stream/big.png", "x".repeat(3 << 20));
        // At 20,000 bytes this image is far below the limit, so its size alone would not keep it
        // out of the cache.
        server.put("/cut/cut.png", "x".repeat(20000));
        server.put("/pictures.xml", "<rss version='2.0'><channel><title>Pictures</title><item><title>Three</title>"
                + "<guid>{base}/three</guid><description><![CDATA[<img src='{base}/stream/big.png'>"
                + "<img src='{base}/cut/cut.png'><img src='{base}/favicon.ico'>]]></description></item></channel></rss>");
        String url = server.base() + "/pictures.xml";
        assertEquals(0, load("/pictures.xml").loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        MainListTest.awaitWorkers();
        // the icon is in, and both image getters wait for their next request
        await(() -> ImageCache.openImage(url, server.base() + "/favicon.ico") != null && Thread.getAllStackTraces().keySet()
                .stream().filter(t -> t.getName().startsWith("ImageGetter")).allMatch(t -> t.getState() == Thread.State.WAITING));
        assertNull(ImageCache.openImage(url, server.base() + "/stream/big.png"));
        assertNull(ImageCache.openImage(url, server.base() + "/cut/cut.png"));
    }

    /**
     * setup() runs create, start and resume, which starts the background load of the intent's URL.
     */
    private ScrollListReaderActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Robolectric.buildActivity(ScrollListReaderActivity.class, intent).setup().get();
    }

    private Feed load(String path) {
        return new Feed(server.base() + path);
    }

    /**
     * Builds one RSS item whose guid is taken from the slug, so repeating a slug repeats an item's
     * identity across reloads.
     */
    private static String item(String title, String slug, String date) {
        return "<item><title>" + title + "</title><guid>{base}/articles/" + slug + "</guid><pubDate>"
                + date + "</pubDate></item>";
    }

    private AlertDialog waitForCredentialsDialog(ScrollListReaderActivity reader) {
        // The dialog is a fragment added after the refused fetch, so it is polled by its tag
        // before its AlertDialog is taken.
        await(() -> reader.getFragmentManager().findFragmentByTag("dialog") instanceof CredentialsDialog);
        return (AlertDialog) ((CredentialsDialog) reader.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** The column's values for the feed's articles, newest first. */
    private List<String> column(long feedId, String name) {
        List<String> values = new ArrayList<>();
        // Values are read as strings and sorted newest first; a feed with no articles gives an
        // empty list.
        try (Cursor c = ctx.getContentResolver().query(Provider.articlesUri, new String[]{name}, "feedId=?",
                new String[]{feedId + ""}, "pubDate DESC")) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }
}
