/*
 * Tests finding feeds against a local feed server and a local search server that lists every feed
 * of the feed server plus a members feed that asks for credentials; the "feedly_base_url"
 * preference routes the app's searches to the search server. A search is started the way the
 * system search box would, with an ACTION_SEARCH intent, and the helper waits until the activity
 * holds a response. Results are then read from the list's adapter, tapped or long-pressed to open
 * PreviewFeedActivity, whose item views are walked into plain strings. Other tests cover retrying
 * a failed search, the comments view of the preview, and the recent-query suggestions, which a
 * content provider serves until the main list clears the history.
 */
package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.feeds.FeedStore;
import stubs.FeedServer;
import stubs.FeedlyServer;

/** Finding feeds: search, the preview and subscribing from it, comments, recent queries. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The application context, shared by every helper and used for preferences, the store, strings
     * and system services.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    FeedServer feeds;
    FeedlyServer feedly;

    @Before
    public void setUp() throws Exception {
        FeedLoadingTest.forgetFeedMeta();
        feeds = new FeedServer(0);
        feedly = new FeedlyServer(0);
        // The search server learns every feed of the feed server, plus one extra under /private
        // that is given its own title and description here.
        feedly.addFeeds(feeds);
        feedly.addFeed(feeds.base() + "/private/members.xml", "Members Notes", "For members only");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("feedly_base_url", feedly.base()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Background work is awaited before the servers stop, so no pending fetch hits a stopped
        // server.
        MainListTest.awaitWorkers();
        ListReaderTest.settle(); // no reader task of this test may end in the next one
        // Reset because recentQueriesAreSuggestedUntilHistoryIsCleared sets this static flag.
        Provider.databaseSeeded = false;
        feeds.stop();
        feedly.stop();
    }

    /** What the system's search box sends to the searchable activity. */
    SearchActivity search(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(ctx, SearchActivity.class)
                .putExtra(SearchManager.QUERY, query);
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The search runs asynchronously; rows may only be read once searchResponse is set.
        await(() -> a.searchResponse != null);
        return a;
    }

    /** The rows as shown: title line and snippet line. */
    static List<String> rows(SearchActivity a) {
        ListView list = a.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // Each row view is built fresh from the adapter rather than read from the list's
            // children, so rows off screen are included too.
            View row = list.getAdapter().getView(p, null, list);
            // Each row reads as title, " | ", then the trimmed snippet.
            rows.add(((TextView) row.findViewById(R.id.search_result_item_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.search_result_item_snippet)).getText().toString().trim());
        }
        return rows;
    }

    /**
     * Finds the title in the response's entries, whose order is taken to match the adapter's rows;
     * a missing title fails the test.
     */
    int position(SearchActivity a, String title) {
        for (int p = 0; p < a.searchResponse.entries.size(); p++)
            if (a.searchResponse.entries.get(p).title.equals(title)) return p;
        throw new AssertionError("no result " + title);
    }

    /** Taps a result; returns the preview it starts, running. */
    PreviewFeedActivity tap(SearchActivity a, String title) throws Exception {
        ListView list = a.findViewById(android.R.id.list);
        int p = position(a, title);
        // The click goes through without a view, with the index also used as the row id.
        list.performItemClick(null, p, p);
        return startPreview(shadowOf(a).getNextStartedActivity());
    }

    static PreviewFeedActivity startPreview(Intent intent) throws Exception {
        // Checks that the intent targets the preview before building it into a running activity.
        assertEquals(PreviewFeedActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewFeedActivity.class, intent).setup().get();
    }

    /** The preview's item texts (title, date, enclosure link lines) once its items are shown. */
    static List<String> previewItems(PreviewFeedActivity p) throws Exception {
        ViewGroup items = p.findViewById(R.id.ll1);
        // Items appear only after the feed is fetched, so the container is awaited until it has
        // children.
        await(() -> items.getChildCount() > 0);
        List<String> texts = new ArrayList<>();
        collect(items, texts);
        return texts;
    }

    /**
     * A depth-first walk: non-empty TextViews give their text, WebViews give the HTML last loaded
     * into them, and groups recurse, so the strings follow layout order, such as title, date, then
     * description.
     */
    static void collect(View v, List<String> texts) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof WebView)
            texts.add(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /**
     * A substring match, so callers can check one line of a longer text.
     */
    static boolean has(List<String> texts, String part) {
        return texts.stream().anyMatch(t -> t.contains(part));
    }

    /** Long-presses a result and picks an item of its context menu. */
    static void longPress(SearchActivity a, int position, int itemId) {
        ListView list = a.findViewById(android.R.id.list);
        // The child index is relative to the first visible row, so the position must be on screen.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        // Idling the main looper lets the context menu dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is shown as an alert dialog whose list holds MenuItems; the first item
        // with a matching id is clicked.
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context item " + itemId);
    }

    @Test
    public void searchListsMatchingFeedsWithDescriptionAndMarksStoredOnes() throws Exception {
        // Stored beforehand, so the search marks this result [subscribed].
        FeedStore.saveFeed(ctx, "Harbour Notes", feeds.base() + "/rss2.xml", -1L);
        SearchActivity a = search("notes");
        // The activity's title is the query in quotes.
        assertEquals("\"notes\"", a.getTitle().toString());
        // Each snippet is the description, a blank line and the feed URL; "notes" matches
        // regardless of case and in descriptions too, so Garden Journal is found through "Notes
        // from the allotment".
        assertEquals(List.of(
                "Harbour Notes [subscribed] | News from the harbour\n\n" + feeds.base() + "/rss2.xml",
                "Garden Journal | Notes from the allotment\n\n" + feeds.base() + "/rss1.xml",
                "Members Notes | For members only\n\n" + feeds.base() + "/private/members.xml"), rows(a));

        // A query with no match still yields a response, with no rows.
        assertEquals(List.of(), rows(search("zebra")));
    }

    @Test
    public void failedSearchShowsTheErrorAndRetrySearchesAgain() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("feedly_base_url", feeds.base()).commit(); // answers 404
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .setClass(ctx, SearchActivity.class).putExtra(SearchManager.QUERY, "journal")).setup().get();
        // The failure shows an error dialog and sets no response, so the test waits for the
        // dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Search Error", shadowOf(error).getTitle().toString());
        // The working base URL is restored before the retry, which the dialog's positive button
        // starts with the same query.
        prefs.edit().putString("feedly_base_url", feedly.base()).commit();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> a.searchResponse != null);
        // "journal" matches only Garden Journal.
        assertEquals(1, rows(a).size());
    }

    @Test
    public void tapPreviewsFeedAndAddStoresItUnderItsTitleAndOpensReader() throws Exception {
        PreviewFeedActivity p = tap(search("harbour"), "Harbour Notes");
        assertEquals("com.valrebex.ACTION_PREVIEW", p.getIntent().getAction());
        List<String> items = previewItems(p);
        assertEquals("Harbour Notes", p.getTitle().toString());
        assertEquals("Ferry timetable changes", items.get(0));
        assertEquals("December 7", items.get(1));
        // The description keeps its HTML markup, which is read from the data loaded into its
        // WebView.
        assertTrue(items.get(2).contains("<b>winter timetable</b> starts next week."));
        // The enclosure line gives the size and file name.
        assertTrue(has(items, "Media file (2 KB)\nepisode.mp3"));

        // Adding finishes the preview and starts the list reader on the feed URL.
        p.addFeedButton.performClick();
        assertTrue(p.isFinishing());
        Intent reader = shadowOf(p).getNextStartedActivity();
        assertEquals(ScrollListReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(feeds.base() + "/rss2.xml", reader.getDataString());
        Robolectric.buildActivity(ScrollListReaderActivity.class, reader).setup();
        // The feed is awaited in the store and must keep the title shown in the preview.
        await(() -> FeedStore.getFeedByUrl(ctx, feeds.base() + "/rss2.xml") != null);
        assertEquals("Harbour Notes", FeedStore.getFeedByUrl(ctx, feeds.base() + "/rss2.xml").title);
    }

    @Test
    public void cancelReturnsAndProtectedFeedAsksForCredentialsThenPreviews() throws Exception {
        SearchActivity a = search("notes");
        PreviewFeedActivity p = tap(a, "Garden Journal");
        assertTrue(has(previewItems(p), "First frost"));
        // Cancelling finishes the preview without storing the feed.
        p.cancelButton.performClick();
        assertTrue(p.isFinishing());
        assertNull(FeedStore.getFeedByUrl(ctx, feeds.base() + "/rss1.xml"));

        PreviewFeedActivity members = tap(a, "Members Notes");
        // The members feed needs credentials, asked for in a dialog before any items are shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.username_edit)).setText(FeedServer.USER);
        ((EditText) login.findViewById(R.id.password_edit)).setText(FeedServer.PASSWORD);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(has(previewItems(members), "Annual meeting"));
        // The title comes from the fetched feed, not from the search result's "Members Notes".
        assertEquals("Members Bulletin", members.getTitle().toString());
    }

    @Test
    public void longPressAddsPreviewsOrCopiesTheLink() throws Exception {
        SearchActivity a = search("journal");
        String url = feeds.base() + "/rss1.xml";
        // Copy link puts the feed URL, not its title, on the clipboard.
        longPress(a, 0, R.id.copy_link);
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Previewing from the context menu starts a preview without finishing the search.
        longPress(a, 0, R.id.preview);
        assertTrue(has(previewItems(startPreview(shadowOf(a).getNextStartedActivity())), "First frost"));

        // Adding from the context menu starts the reader on the feed URL and finishes the search
        // activity.
        longPress(a, 0, R.id.add);
        Intent reader = shadowOf(a).getNextStartedActivity();
        assertEquals(ScrollListReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(url, reader.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void commentsOfAnArticleAreShownOldestFirst() throws Exception {
        // as the reader's "view comments" starts it, with the article's wfw:commentRss
        Intent intent = new Intent("com.valrebex.ACTION_VIEW_COMMENTS", Uri.parse(feeds.base() + "/comments.xml"),
                ctx, PreviewFeedActivity.class);
        PreviewFeedActivity p = startPreview(intent);
        List<String> items = previewItems(p);
        // The comments feed's title is shown as the preview's title.
        assertEquals("Comments on: Ferry timetable changes", p.getTitle().toString());
        // Comments are listed oldest first, so Sam's comes before Pat's.
        assertTrue(items.indexOf("By: Sam") < items.indexOf("By: Pat"));
        // In this mode the add button offers to subscribe to the comments.
        assertEquals(ctx.getString(R.string.subscribe_to_comments), p.addFeedButton.getText().toString());
    }

    @Test
    public void recentQueriesAreSuggestedUntilHistoryIsCleared() throws Exception {
        search("harbour");
        // the search history is written on a thread of its own
        await(() -> suggestions("har").equals(List.of("harbour")));
        // A prefix matching no stored query gives no suggestions.
        assertEquals(List.of(), suggestions("zeb"));

        Settings.setShowedIntro(ctx);
        // Both flags are set before the main list is built; the seeded flag is cleared again in
        // tearDown.
        Provider.databaseSeeded = true;
        MainListActivity list = Robolectric.buildActivity(MainListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.clear_search_history);
        // Confirming the dialog starts the clearing, and idling the main looper lets it finish
        // before the provider is queried.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), suggestions("har"));
    }

    /** What the search box asks the suggestion provider for, as searchable.xml sets it up. */
    List<String> suggestions(String typed) {
        // The path uses the search framework's suggestion constant, the URI the search box asks.
        Uri uri = Uri.parse("content://com.valrebex.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> shown = new ArrayList<>();
        // The selection " ?" carries the typed text as its one argument; try-with-resources closes
        // the cursor after the text_1 column of each row is read.
        try (Cursor c = ctx.getContentResolver().query(uri, null, " ?", new String[] {typed}, null)) {
            while (c.moveToNext()) shown.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return shown;
    }
}
