/*
 * Checks the background update in three forms. The first is the periodic WorkManager request: its
 * interval, network constraint and rescheduling from Settings or on boot. The second is a run of
 * that work against feeds from a local FeedServer, and the third is UpdateService started as its
 * alarm starts it. Scheduling runs on UpdateWorker's own executor, so tests call awaitScheduling
 * before reading the request, and work runs only when a test passes its id to TestMainApp.runWork.
 * Notifications are read from Robolectric's NotificationManager shadow. setUp fixes the static and
 * stored state each test starts from, and tearDown waits for workers and stops the server.
 */
package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;

import app.feeds.FeedStore;

import com.valrebex.updates.UpdateWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import notifications.UpdateNotifier;
import stubs.FeedServer;

/** Background updates (updates.UpdateWorker), the new-articles notification and boot. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Context ctx;
    SharedPreferences prefs;
    FeedServer server;

    @Before
    public void setUp() throws Exception {
        Provider.databaseSeeded = true;
        // The list counts as hidden unless a test resumes it; the notification test resumes it to
        // show that a background run then posts nothing.
        MainApp.pauseMainList();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Clears per-feed metadata stored by earlier tests, so flags like noAutoUpdate do not
        // carry over.
        FeedLoadingTest.forgetFeedMeta();
        server = new FeedServer(0);
    }

    @After
    public void tearDown() throws Exception {
        MainListTest.awaitWorkers();
        server.stop();
    }

    /** The periodic update requests not cancelled. */
    List<WorkSpec> periodic() {
        // Replacing or turning off the request leaves cancelled entries under the same tag, so
        // only the live ones are kept; the WorkSpec is loaded because it holds the interval and
        // constraints.
        List<WorkSpec> specs = new ArrayList<>();
        try {
            for (WorkInfo wi : WorkManager.getInstance(ctx).getWorkInfosByTag("update_all_periodic").get()) {
                if (wi.getState() != WorkInfo.State.CANCELLED)
                    specs.add(TestMainApp.workManager.getWorkDatabase().workSpecDao().getWorkSpec(wi.getId().toString()));
            }
        } catch (Exception e) {
            // The future's get() throws checked exceptions; wrapping them in AssertionError fails
            // the test with the cause kept.
            throw new AssertionError(e);
        }
        return specs;
    }

    String addFeed(String title, String path) {
        String url = server.base() + path;
        FeedStore.saveFeed(ctx, title, url, CategoryInfo.UNCATEGORIZED_ID);
        return url;
    }

    int articles(String url) {
        // After a single load every stored article is still unread, so this counts what the load
        // stored.
        return FeedStore.countUnreadInFeed(ctx, FeedStore.getFeedByUrl(ctx, url).id);
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Waits until the scheduling queued on UpdateWorker's own thread (at the app's start, on boot,
     * or left by an earlier test) is done: a periodic request seen before may still be replaced.
     */
    static void awaitScheduling() throws Exception {
        // executor is a private static field, hence reflection; the latch task is queued behind
        // whatever was already posted there, which makes it a barrier when that executor runs its
        // tasks in order.
        Field queue = UpdateWorker.class.getDeclaredField("executor");
        queue.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) queue.get(null)).execute(done::countDown);
        // Fails after 20 seconds instead of hanging the whole run.
        assertTrue("scheduling still running", done.await(20, TimeUnit.SECONDS));
    }

    String runPeriodicUpdate() throws Exception {
        // Exactly one live periodic request must exist before its id is run; the id is returned
        // for tests that need it.
        awaitScheduling();
        assertEquals(1, periodic().size());
        String id = periodic().get(0).id;
        TestMainApp.runWork(id);
        return id;
    }

    @Test
    public void periodicUpdateIsScheduledAtStartAndFollowsTheSettings() throws Exception {
        // At start the request repeats every 60 minutes and needs any connected network.
        awaitScheduling();
        assertEquals(1, periodic().size());
        assertEquals(TimeUnit.MINUTES.toMillis(60), periodic().get(0).intervalDuration);
        assertEquals(NetworkType.CONNECTED, periodic().get(0).constraints.getRequiredNetworkType());

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((ListPreference) settings.findPreference("update_auto_interval")).setValue("120");
        // Checked without awaitScheduling: a change made on the Settings screen replaces the
        // request before setValue returns, leaving one live spec at 120 minutes.
        assertEquals(1, periodic().size());
        assertEquals(TimeUnit.MINUTES.toMillis(120), periodic().get(0).intervalDuration);

        ((CheckBoxPreference) settings.findPreference("wifi_only")).setChecked(true);
        // wifi_only turns the network constraint into UNMETERED.
        assertEquals(NetworkType.UNMETERED, periodic().get(0).constraints.getRequiredNetworkType());

        // never under 15 minutes
        ((ListPreference) settings.findPreference("update_auto_interval")).setValue("5");
        // The stored value 5 is raised to 15 both in the request and in the summary shown.
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic().get(0).intervalDuration);
        assertEquals("15 minutes", settings.findPreference("update_auto_interval").getSummary());

        ((CheckBoxPreference) settings.findPreference("update_auto_on")).setChecked(false);
        // Turning automatic updates off cancels the request, so no live periodic spec is left.
        assertTrue(periodic().isEmpty());
    }

    @Test
    public void backgroundRunLoadsFeedsReportsAndNotifies() throws Exception {
        String rss = addFeed("News", "/rss2.xml");
        String atom = addFeed("Atom", "/atom.xml");
        String off = addFeed("Off", "/rss1.xml");
        // The third feed is marked noAutoUpdate in its metadata, so the periodic run skips it and
        // it keeps 0 articles.
        FeedMeta meta = FeedMeta.loadMeta(ctx, off);
        meta.noAutoUpdate = true;
        FeedMeta.saveMeta(ctx, off, meta);

        runPeriodicUpdate();

        // 3 articles from the RSS feed plus 2 from the Atom feed make the 5 new articles the
        // report and notification title expect.
        assertEquals(3, articles(rss));
        assertEquals(2, articles(atom));
        assertEquals(0, articles(off));
        String report = FeedStore.getLastUpdateStatusReport(ctx);
        // The report counts two feeds updated and none failed; the skipped feed counts as neither.
        assertTrue(report, report.contains("Updated: 2\nFailed: 0\n") && report.contains("new articles: 5"));
        assertTrue(FeedStore.getLastUpdateTimestamp(ctx) > 0);

        assertEquals(1, notifications().size());
        assertEquals("5 new articles (5 unread)",
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Favicons arrive after the run, over https to the local server as TestMainApp routes it,
        // so the test waits for them rather than asserting at once.
        await(() -> FaviconCache.getCachedIcon(ctx, rss) != null && FaviconCache.getCachedIcon(ctx, atom) != null);
    }

    @Test
    public void runFromTheListCountsOnlyItsOwnItemsAndPostsNothing() throws Exception {
        // With the intro marked as shown, the list opens normally instead of starting Setup.
        Settings.setShowedIntro(ctx);
        String rss = addFeed("News", "/rss2.xml");
        // The RSS feed is loaded before the refresh, so only the Atom feed's articles are stored
        // by the run itself.
        new Feed(rss).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true);
        addFeed("Atom", "/atom.xml");
        // With the last seen id at 0 every article is newer than it, yet newCount is expected to
        // be 2: the run counts only the articles it inserted, not all 5.
        FeedStore.setLastSeenArticleId(ctx, 0);

        MainListActivity list = Robolectric.buildActivity(MainListActivity.class).setup().get();
        // Refresh all enqueues a one-off request tagged update_all_single, which runs only once
        // its id is passed to runWork.
        shadowOf(list).clickMenuItem(R.id.refresh_all);
        WorkInfo single = WorkManager.getInstance(ctx).getWorkInfosByTag("update_all_single").get().get(0);
        TestMainApp.runWork(single.getId().toString());

        single = WorkManager.getInstance(ctx).getWorkInfoById(single.getId()).get();
        assertEquals(WorkInfo.State.SUCCEEDED, single.getState());
        // newCount comes from the work's output data; -1 is only the value returned if the key is
        // missing.
        assertEquals(2, single.getOutputData().getInt("newCount", -1));
        assertTrue(FeedStore.getLastUpdateStatusReport(ctx).contains("new articles: 2"));
        // A run started from the list posts no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationOnlyForNewItemsWithTheSettingOnAndTheListHidden() throws Exception {
        // A count of 0 posts nothing, and with notification_new_only off even 3 new items post
        // nothing.
        UpdateNotifier.notifyNewItems(ctx, 0);
        prefs.edit().putBoolean("notification_new_only", false).commit();
        UpdateNotifier.notifyNewItems(ctx, 3);
        assertTrue(notifications().isEmpty());

        // a background run while the list is on screen
        prefs.edit().putBoolean("notification_new_only", true).commit();
        addFeed("News", "/rss2.xml");
        // The list is marked as on screen, and a background run in that state posts no
        // notification.
        MainApp.resumeMainList();
        runPeriodicUpdate();
        assertTrue(notifications().isEmpty());

        // A direct call posts even though the list is still marked resumed, so the on-screen check
        // lies on the worker's path rather than in notifyNewItems.
        UpdateNotifier.notifyNewItems(ctx, 3);
        Notification n = notifications().get(0);
        assertEquals("3 new articles (3 unread)", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification opens MainListActivity with the from_notification action.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("from_notification", open.getAction());
        assertEquals(MainListActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void anIntervalChangedOutsideSettingsTakesEffectOnBoot() throws Exception {
        awaitScheduling();
        // The preferences are written directly, bypassing the Settings screen, so only the boot
        // receiver can apply the new interval; update_auto_on_boot must be true for it to act.
        prefs.edit().putBoolean("update_auto_on_boot", true).putString("update_auto_interval", "120").commit();
        // The broadcast is delivered on the main looper, which is idled before waiting for the
        // scheduling the receiver queues.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitScheduling();
        assertEquals(TimeUnit.MINUTES.toMillis(120), periodic().get(0).intervalDuration);
    }

    /** Runs UpdateService's update as its alarm starts it, until the service stops itself. */
    void runService() {
        // The updateAll action is what the alarm sends; startCommand passes no flags and start id
        // 1.
        UpdateService service = Robolectric.buildService(UpdateService.class, new Intent("updateAll")).create().startCommand(0, 1).get();
        // The update finishes off the test thread, and stopSelf marks its end.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceRunWithSyncButNoTokenSetsTheNextAlarm() {
        // Sync is on but no token is stored, and the run is still expected to set the next alarm.
        Settings.setFeedlySync(ctx, true);
        runService();
        assertNotNull(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void serviceRunPostsTheNewArticlesOnAChannel() {
        addFeed("News", "/rss2.xml");
        runService();
        // The notification names a channel that must exist in the NotificationManager, not just a
        // non-null id.
        String channel = notifications().get(0).getChannelId();
        assertTrue(channel != null && ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel) != null);
    }

    @Test
    public void bootSetsUpThePeriodicUpdateAgainWhenAsked() throws Exception {
        awaitScheduling();
        assertEquals(1, periodic().size());
        // Cancelled by hand; a boot with update_auto_on_boot unset is then expected to leave it
        // cancelled.
        UpdateWorker.cancelPeriodicUpdate(ctx);

        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitScheduling();
        assertTrue(periodic().isEmpty());

        // Asked on boot, with interval 10 and wifi_only: the request comes back at the 15-minute
        // floor with an UNMETERED constraint.
        prefs.edit().putBoolean("update_auto_on_boot", true).putBoolean("wifi_only", true)
                .putString("update_auto_interval", "10").commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitScheduling();
        assertEquals(1, periodic().size());
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic().get(0).intervalDuration);
        assertEquals(NetworkType.UNMETERED, periodic().get(0).constraints.getRequiredNetworkType());
    }
}
