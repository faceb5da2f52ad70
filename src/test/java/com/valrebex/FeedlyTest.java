package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.feeds.FeedStore;

import com.valrebex.feedly.FeedSearchClient;
import com.valrebex.feedly.FeedlyAuthActivity;
import com.valrebex.feedly.FeedlyService;
import com.valrebex.feedly.FeedlySyncManager;
import com.valrebex.updates.UpdateWorker;

import model.FeedlyProfile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.FeedServer;
import stubs.FeedlyServer;

/** Feedly: the login, the two-way sync, pushing changes and loading a feed through Feedly. */
@RunWith(RobolectricTestRunner.class)
public class FeedlyTest {
    /**
     * The prefix of the address the browser ends on; tests append a code and, for a valid reply,
     * the state parameter.
     */
    static final String REDIRECT = "https://oauth-callback.example/feedly_auth?code=";
    final Context ctx = RuntimeEnvironment.getApplication();
    FeedServer feeds;
    FeedlyServer feedly;
    /**
     * Static because the static helpers openLogin and paste share it; each openLogin overwrites
     * it, so a paste must follow the openLogin it answers.
     */
    static String state; // what the last login opened carries to the sign-in page and back

    @Before
    public void setUp() throws Exception {
        MainApp.pauseMainList();
        FeedLoadingTest.forgetFeedMeta();
        feeds = new FeedServer(0);
        feedly = new FeedlyServer(0);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("feedly_base_url", feedly.base()).commit();
    }

    @After
    public void tearDown() throws Exception {
        MainListTest.awaitWorkers();
        feeds.stop();
        feedly.stop();
        // databaseSeeded is static and outlives the test, so it is reset for the next one.
        Provider.databaseSeeded = false;
    }

    /** Opens the login the way {@code from} asked for it, as the system resolves the action. */
    static ActivityController<FeedlyAuthActivity> openLogin(Context ctx, Intent intent) {
        // The action must resolve through the manifest to the login activity, so a changed intent
        // filter fails here rather than later.
        assertEquals("com.valrebex.action.FEEDLY_EXT_LOGIN", intent.getAction());
        ResolveInfo target = ctx.getPackageManager().resolveActivity(intent, 0);
        assertEquals(FeedlyAuthActivity.class.getName(), target.activityInfo.name);
        // The login gets a copy, so the caller's intent stays untouched for receiveResult in the
        // setup test.
        ActivityController<FeedlyAuthActivity> login = Robolectric.buildActivity(FeedlyAuthActivity.class, new Intent(intent)).setup();
        // the sign-in page opens in the browser
        Intent page = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The state parameter read from the sign-in page; a redirect only logs in when it carries
        // this same value back.
        state = page.getData().getQueryParameter("state");
        return login;
    }

    @Test
    public void setupImportLogsInThroughTheBrowserRedirect() throws Exception {
        Intent start = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // With no account set up yet, the main list starts SetupActivity, which the next line
        // opens from the started intent.
        MainListActivity list = Robolectric.buildActivity(MainListActivity.class, start).setup().get();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((RadioButton) setup.findViewById(R.id.button_with_feedly)).setChecked(true);
        setup.findViewById(R.id.button_next).performClick();
        // Setup starts the login for a result, so the result is handed back further down with
        // receiveResult.
        Intent request = shadowOf(setup).getNextStartedActivityForResult().intent;
        ActivityController<FeedlyAuthActivity> login = openLogin(ctx, request);

        // the browser ends on the redirect, which the system hands to the login
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "abc&state=" + state));
        // The redirect address must also resolve to the login activity, as the system would route
        // the browser's last page.
        assertEquals(FeedlyAuthActivity.class.getName(), ctx.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Delivered to the running login as a new intent; the code exchange runs in the
        // background, so the test waits for finish.
        login.newIntent(redirect);
        await(() -> login.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertEquals(FeedlyServer.USER_ID, Settings.getFeedlyId(ctx));
        assertEquals(FeedlyServer.EMAIL, Settings.getFeedlyEmail(ctx));
        assertNotNull(Settings.getFeedlyRt(ctx));
        // Robolectric does not route activity results by itself, so the login's OK is handed to
        // setup by hand.
        shadowOf(setup).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(Settings.isFeedlySync(ctx));
        assertEquals(MainListActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    /** Pastes the address the browser ended on into the login and waits for it to finish. */
    static FeedlyAuthActivity paste(ActivityController<FeedlyAuthActivity> login, String code) throws Exception {
        ((EditText) login.get().findViewById(R.id.text_url)).setText(REDIRECT + code + "&state=" + state);
        login.get().findViewById(R.id.button_next).performClick();
        await(() -> login.get().isFinishing());
        return login.get();
    }

    @Test
    public void settingsSyncOpensTheLoginARefusedCodeFailsAPastedOneLogsIn() throws Exception {
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
        CheckBoxPreference sync = (CheckBoxPreference) screen.get().findPreference("feedly_sync");
        sync.setChecked(true);
        FeedlyAuthActivity login = paste(openLogin(ctx, shadowOf(screen.get()).getNextStartedActivity()), FeedlyServer.REFUSED_CODE);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        assertEquals(ctx.getString(R.string.toast_feedly_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.getFeedlyId(ctx));
        // Pausing and resuming makes the screen read the stored account again, which unchecks sync
        // because no account was linked.
        screen.pause().resume();
        assertFalse(sync.isChecked());

        sync.setChecked(true);
        login = paste(openLogin(ctx, shadowOf(screen.get()).getNextStartedActivity()), "xyz");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(ctx.getString(R.string.toast_feedly_success), ShadowToast.getTextOfLatestToast());
        screen.pause().resume();
        assertEquals("Logged in as " + FeedlyServer.EMAIL, screen.get().findPreference("feedly_login").getSummary());
        assertTrue(sync.isChecked() && Settings.isFeedlySync(ctx));
    }

    @Test
    public void aCodeThatAnotherAppSendsLinksNoAccount() throws Exception {
        ActivityController<FeedlyAuthActivity> login = openLogin(ctx, new Intent("com.valrebex.action.FEEDLY_EXT_LOGIN"));
        // The redirect carries a code but no state parameter, so it does not match the login that
        // was opened and no account is stored.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "foreign")));
        await(() -> login.get().isFinishing());
        assertNull(Settings.getFeedlyId(ctx));
    }

    /** As after a login: tokens, profile and sync on. */
    void loggedIn() {
        // Index 0 is used as the access token and index 1 as the refresh token.
        String[] tokens = feedly.issueTokens();
        Settings.setFeedlyAt(ctx, tokens[0]);
        Settings.setFeedlyRt(ctx, tokens[1]);
        // The expiry is one hour (3,600,000 ms) ahead, so no client call refreshes the token
        // first.
        Settings.setFeedlyAtEx(ctx, System.currentTimeMillis() + 3600000);
        Settings.setFeedlyId(ctx, FeedlyServer.USER_ID);
        Settings.setFeedlyEmail(ctx, FeedlyServer.EMAIL);
        Settings.setFeedlySync(ctx, true);
    }

    /** Runs an update as refresh-all does. */
    void runUpdate() throws Exception {
        UpdateWorker.enqueueSingleUpdate(ctx);
        WorkInfo single = null;
        // Only the run still ENQUEUED is taken, skipping earlier runs under the same tag; if none
        // is found, single stays null and getId throws.
        for (WorkInfo wi : WorkManager.getInstance(ctx).getWorkInfosByTag("update_all_single").get())
            if (wi.getState() == WorkInfo.State.ENQUEUED) single = wi;
        // Runs the work at once, so its state can be asserted as SUCCEEDED straight after.
        TestMainApp.runWork(single.getId().toString());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(single.getId()).get().getState());
    }

    String url(String path) {
        return feeds.base() + path;
    }

    String category(String feedUrl) {
        // Throws a NullPointerException if the feed is not stored, which the callers rely on only
        // after a sync has stored it.
        return FeedStore.getCategoryTitle(ctx, FeedStore.getFeedByUrl(ctx, feedUrl).categoryId);
    }

    @Test
    public void syncBringsSubscriptionsSavedEntriesAndReadMarkersAndSendsLocalFeeds() throws Exception {
        Provider.databaseSeeded = true;
        // Feedly holds two subscriptions with categories, while the garden feed exists only
        // locally and must be sent up by the sync.
        feedly.subscribe(url("/rss2.xml"), "Harbour", "News");
        feedly.subscribe(url("/atom.xml"), "Workshop", "Work");
        FeedStore.saveFeed(ctx, "Garden", url("/rss1.xml"), CategoryInfo.UNCATEGORIZED_ID);
        StringBuilder many = new StringBuilder("<rss version=\"2.0\"><channel><title>Many</title>");
        // 105 items, each one minute older than the one before, all saved on Feedly without the
        // feed being subscribed.
        for (int i = 0; i < 105; i++)
            many.append("<item><title>Item ").append(i).append("</title><guid>{base}/many/").append(i)
                    .append("</guid><pubDate>").append(new Date(System.currentTimeMillis() - i * 60000L).toGMTString()).append("</pubDate></item>");
        feeds.put("/many.xml", many.append("</channel></rss>").toString());
        feedly.save(feedly.entryIds(url("/many.xml")).toArray(new String[0]));
        loggedIn();

        runUpdate();
        assertEquals("Harbour", FeedStore.getFeedByUrl(ctx, url("/rss2.xml")).title);
        assertEquals("News", category(url("/rss2.xml")));
        assertEquals("Work", category(url("/atom.xml")));
        // Feedly names a subscription as "feed/" followed by its URL.
        assertTrue(feedly.subscriptions().containsKey("feed/" + url("/rss1.xml")));
        assertEquals(105, FeedStore.countStarredArticles(ctx));
        long harbour = FeedStore.getFeedByUrl(ctx, url("/rss2.xml")).id;
        // All three harbour articles arrive unread, which gives the baseline for the read marker
        // below.
        assertEquals(3, FeedStore.countUnreadInFeed(ctx, harbour));

        // meanwhile on Feedly: the workshop feed dropped, an article read
        feedly.unsubscribe(url("/atom.xml"));
        feedly.markRead(feedly.entryIds(url("/rss2.xml")).get(0));
        runUpdate();
        assertNull(FeedStore.getFeedByUrl(ctx, url("/atom.xml")));
        // The second sync removes the feed dropped on Feedly and applies the read marker: 3 unread
        // less 1 leaves 2.
        assertEquals(2, FeedStore.countUnreadInFeed(ctx, harbour));
    }

    /** Hands the queued FeedlyService intents to the service, as the system would. */
    void push() {
        Intent intent;
        // Takes the queued service intents one by one in the order they were started, until none
        // are left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            Robolectric.buildIntentService(FeedlyService.class, intent).create().handleIntent();
    }

    @Test
    public void readingStarringSubscribingAndEditingReachFeedly() throws Exception {
        Provider.databaseSeeded = true;
        loggedIn();
        String harbour = url("/rss2.xml"), garden = url("/rss1.xml");
        feedly.subscribe(harbour, "Harbour", "News");
        FeedStore.saveFeed(ctx, "Harbour", harbour, CategoryInfo.UNCATEGORIZED_ID);
        // With sync on, this load stores the Feedly entry ids that the calls below refer to.
        new Feed(harbour).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true);
        List<String> ids = feedly.entryIds(harbour);

        FeedlyService.markItemsRead(ctx, ids.get(0));
        push();
        assertEquals(Set.of(ids.get(0)), feedly.read());
        // Undoes the read of the same entry, so the read set is empty again after the push.
        FeedlyService.keepItemsUnread(ctx, ids.get(0));
        push();
        assertTrue(feedly.read().isEmpty());
        FeedlyService.markItemsSaved(ctx, ids.get(1));
        push();
        assertEquals(List.of(ids.get(1)), feedly.saved());
        FeedlyService.markItemsUnsaved(ctx, ids.get(1));
        push();
        assertTrue(feedly.saved().isEmpty());
        // Marks every harbour entry read, so all three ids end up in the read set.
        FeedlyService.markFeedsRead(ctx);
        push();
        assertEquals(new HashSet<>(ids), feedly.read());

        FeedStore.saveFeed(ctx, "Garden", garden, CategoryInfo.UNCATEGORIZED_ID);
        FeedlyService.subscribe(ctx, garden, "Garden", "Plants");
        // Both changes sit in the queue together, and one push hands them over in order.
        FeedlyService.updateFeed(ctx, harbour, "Harbour Notes", "Local");
        push();
        assertEquals("Plants", feedly.subscriptions().get("feed/" + garden).getJSONArray("categories").getJSONObject(0).getString("label"));
        JSONObject moved = feedly.subscriptions().get("feed/" + harbour);
        assertEquals("Harbour Notes", moved.getString("title"));
        assertEquals("Local", moved.getJSONArray("categories").getJSONObject(0).getString("label"));
        // Deleting the feed locally queues the unsubscribe by itself, with no explicit
        // FeedlyService call.
        FeedStore.deleteFeed(ctx, garden);
        push();
        assertFalse(feedly.subscriptions().containsKey("feed/" + garden));
    }

    @Test
    public void assigningAnUncategorizedFeedToACategorySendsTheCategory() throws Exception {
        Provider.databaseSeeded = true;
        loggedIn();
        String harbour = url("/rss2.xml");
        // Subscribed on Feedly with no category, so any label seen later came from the picker.
        feedly.subscribe(harbour, "Harbour");
        FeedStore.saveFeed(ctx, "Harbour", harbour, CategoryInfo.UNCATEGORIZED_ID);
        long local = FeedStore.ensureCategory(ctx, "Local", null);
        // A plain activity stands in as the caller whose started intent opens the picker.
        Activity organize = Robolectric.buildActivity(Activity.class).setup().get();
        Organize.startFeedPicker(organize, local);
        ActivityController<FeedPicker> picker = Robolectric.buildActivity(FeedPicker.class, shadowOf(organize).getNextStartedActivity()).setup();
        // The picker loads its feeds in the background, so the test waits before checking a row.
        await(() -> picker.get().feeds != null);
        picker.get().getListView().setItemChecked(0, true);
        // Finishing and then pausing runs the picker's lifecycle as a user leaving it would,
        // before push hands over what was queued.
        picker.get().finish();
        picker.pause();
        push();
        assertEquals("Local", feedly.subscriptions().get("feed/" + harbour).getJSONArray("categories").getJSONObject(0).getString("label"));
    }

    @Test
    public void withSyncOnAFeedLoadsThroughFeedlyAndSendsLocalReads() throws Exception {
        Provider.databaseSeeded = true;
        loggedIn();
        String harbour = url("/rss2.xml");
        feedly.subscribe(harbour, "Harbour", "News");
        FeedStore.saveFeed(ctx, "Harbour", harbour, CategoryInfo.UNCATEGORIZED_ID);
        List<String> ids = feedly.entryIds(harbour);
        // One entry is already read on Feedly before the first local load.
        feedly.markRead(ids.get(0));

        Feed feed = new Feed(harbour);
        assertEquals(0, feed.loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true));
        // Only the two entries not read on Feedly are unread locally, newest first.
        assertEquals(List.of(ids.get(1), ids.get(2)), feedlyIds("isRead=0"));

        // read here, then all articles asked for: the local read goes to Feedly
        ContentValues read = new ContentValues();
        read.put("isRead", 1);
        // Marks the entry read only in the local store, without any FeedlyService call.
        ctx.getContentResolver().update(Provider.articlesUri, read, "feedlyId=?", new String[] {ids.get(1)});
        // Turns off loading only new entries, so the next load asks Feedly for every entry.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("feedly_only_new", false).commit();
        new Feed(harbour).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true);
        // The condition "1" is always true, so this counts all stored entries with a Feedly id: 3.
        assertEquals(3, feedlyIds("1").size());
        // The load sent the local read up, so Feedly now holds both the entry read there and the
        // one read here.
        assertEquals(Set.of(ids.get(0), ids.get(1)), feedly.read());
    }

    List<String> feedlyIds(String where) {
        List<String> ids = new ArrayList<>();
        // The where text is appended unescaped, so callers pass a fixed SQL condition.
        try (Cursor c = ctx.getContentResolver().query(Provider.articlesUri, new String[] {"feedlyId"},
                "feedlyId IS NOT NULL AND " + where, null, "pubDate DESC")) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCall() {
        loggedIn();
        String old = Settings.getFeedlyAt(ctx);
        feedly.expireTokens();
        Settings.setFeedlyAtEx(ctx, System.currentTimeMillis() - 1000);

        FeedlyProfile profile = new FeedSearchClient(ctx, CommonUtil.createHttpClient(ctx)).getProfile();
        assertEquals(FeedlyServer.EMAIL, profile.email);
        // A successful call with a new access token and an expiry in the future shows the refresh
        // happened first.
        assertNotEquals(old, Settings.getFeedlyAt(ctx));
        assertTrue(Settings.getFeedlyAtEx(ctx) > System.currentTimeMillis());
    }

    @Test
    public void failedCallsGiveNullOrFalseAndSyncChangesNothing() throws Exception {
        Provider.databaseSeeded = true;
        loggedIn();
        feedly.subscribe(url("/rss2.xml"), "Harbour", "News");
        feedly.expireTokens(); // refused by the service before the stored expiry
        FeedSearchClient client = new FeedSearchClient(ctx, CommonUtil.createHttpClient(ctx));
        // Refused calls give null for reads and false for writes instead of throwing.
        assertNull(client.getSubscriptions());
        assertNull(client.getStream(url("/rss2.xml"), false, null, 50, 0));
        assertFalse(client.markItemsRead("x"));
        new FeedlySyncManager(ctx).sync();
        // A sync whose subscription call fails must leave the local store without feeds.
        assertTrue(FeedStore.getFeeds(ctx, null).isEmpty());

        feedly.stop(); // no answer at all
        assertNull(client.getProfile());
        assertFalse(client.subscribe(url("/rss1.xml"), "Garden", null));
    }
}
