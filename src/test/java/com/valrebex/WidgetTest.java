/*
 * Adds home-screen widgets as a launcher would and checks what they show through Robolectric's
 * AppWidgetManager shadow, which holds the view last pushed for each id. setUp loads two feeds,
 * Harbour Notes and Workshop Log, from a local FeedServer, so every configure screen lists two
 * feeds. add opens the configure activity that the provider's XML names, and save presses save and
 * waits until the widget is drawn. Per-widget state is kept in FeedStore's preferences under keys
 * ending in the widget id. Auto-rotation is a WorkManager request tagged appWidgetId plus the id,
 * run through TestMainApp.runWork. Many updates land after a background step, so tests poll with
 * await instead of asserting at once.
 */
package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.feeds.FeedStore;
import com.valrebex.widget.LargeWidgetProvider;
import com.valrebex.widget.MediumWidgetProvider;
import com.valrebex.widget.WidgetConfigure;
import com.valrebex.widget.WidgetConfigure4x2;
import com.valrebex.widget.WidgetConfigure4x3;
import com.valrebex.widget.WidgetProvider;
import dialogs.EditFeedDialog;
import feed.store.FeedItemStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.FeedServer;
import theme.ThemeColors;

/** Home-screen widgets, with Robolectric's AppWidgetManager as the host. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The Android XML namespace, needed to read the configure attribute of the provider XML.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    Context ctx;
    AppWidgetManager host;
    FeedServer server;
    String harbour;
    /**
     * Ids handed out by add, from 1 in each test; one test reads it before add to know the id
     * about to be bound.
     */
    int nextId = 1;

    @Before
    public void setUp() throws Exception {
        Provider.databaseSeeded = true;
        ctx = RuntimeEnvironment.getApplication();
        host = AppWidgetManager.getInstance(ctx);
        FeedLoadingTest.forgetFeedMeta();
        server = new FeedServer(0);
        // Kept because a tapped widget is expected to open the reader with this URL as its data.
        harbour = load("Harbour Notes", "/rss2.xml");
        load("Workshop Log", "/atom.xml");
    }

    @After
    public void tearDown() throws Exception {
        MainListTest.awaitWorkers();
        ListReaderTest.settle(); // no reader task of this test may end in the next one
        server.stop();
    }

    String load(String title, String path) {
        String url = server.base() + path;
        FeedStore.saveFeed(ctx, title, url, CategoryInfo.UNCATEGORIZED_ID);
        // The load completes on the test thread, so the feed's articles exist before any widget is
        // added.
        new Feed(url).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true);
        return url;
    }

    /**
     * What a launcher does to add a widget: binds a new id to the provider, then opens the
     * configure activity its appwidget-provider xml names (read from the manifest's meta-data).
     */
    WidgetConfigure add(Class<?> provider) throws Exception {
        ComponentName cn = new ComponentName(ctx, provider);
        PackageManager pm = ctx.getPackageManager();
        // Reads the appwidget-provider XML that the receiver's meta-data points to in the
        // manifest.
        XmlResourceParser xml = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlPullParser.START_TAG) ;
        // xml now stands at the root element's start tag, whose attributes include the configure
        // class.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = cn;
        info.configure = new ComponentName(ctx, xml.getAttributeValue(ANDROID, "configure"));
        // The provider is registered with the shadow host before an id is bound to it.
        shadowOf(host).addInstalledProvider(info);
        int id = nextId++;
        shadowOf(host).bindAppWidgetId(id, cn);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The class named in the XML is loaded and built, so the test fails if the XML names a
        // class that is not an activity.
        Class<? extends Activity> type = Class.forName(info.configure.getClassName()).asSubclass(Activity.class);
        WidgetConfigure configure = (WidgetConfigure) Robolectric.buildActivity(type, intent).setup().get();
        // The feed list fills after a background load, so add returns only once its adapter is
        // set.
        await(() -> list(configure).getAdapter() != null);
        return configure;
    }

    static ListView list(Activity configure) {
        return configure.findViewById(R.id.widget_feed_selector);
    }

    static boolean ticked(Activity configure, int position) {
        ListView lv = list(configure);
        // Builds the row through the adapter each time and reads its checkbox, so rows need not be
        // laid out in the ListView.
        return ((CheckBox) lv.getAdapter().getView(position, null, lv).findViewById(R.id.checkbox_selected)).isChecked();
    }

    static void tap(Activity configure, int position) {
        ListView lv = list(configure);
        // Passes the row view, position and id as a tap on that row would.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /** Saves and waits for the widget to be drawn; returns its id. */
    int save(WidgetConfigure configure) throws Exception {
        configure.findViewById(R.id.save_button).performClick();
        // Saving must finish with RESULT_OK and return the widget id; the default 0 never matches
        // a bound id, since ids start at 1.
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        int id = shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // The first view reaches the host later, so save waits until one is there.
        await(() -> shadowOf(host).getViewFor(id) != null);
        return id;
    }

    View view(int id) {
        return shadowOf(host).getViewFor(id);
    }

    String text(int id, int viewId) {
        return ((TextView) view(id).findViewById(viewId)).getText().toString();
    }

    int color(int id, int viewId) {
        return ((TextView) view(id).findViewById(viewId)).getCurrentTextColor();
    }

    List<WorkInfo> rotation(int id) throws Exception {
        // Cancelled rotation requests keep their tag, so only the live ones are returned.
        List<WorkInfo> live = new ArrayList<>();
        for (WorkInfo wi : WorkManager.getInstance(ctx).getWorkInfosByTag("appWidgetId" + id).get())
            if (wi.getState() != WorkInfo.State.CANCELLED) live.add(wi);
        return live;
    }

    @Test
    public void addAWidgetOfEachSize() throws Exception {
        // Small, medium and large providers must each open their own configure class.
        Class<?>[] providers = {WidgetProvider.class, MediumWidgetProvider.class, LargeWidgetProvider.class};
        Class<?>[] screens = {WidgetConfigure.class, WidgetConfigure4x2.class, WidgetConfigure4x3.class};
        for (int i = 0; i < 3; i++) {
            WidgetConfigure configure = add(providers[i]);
            assertEquals(screens[i], configure.getClass());
            assertEquals(2, list(configure).getAdapter().getCount());
            // Every feed starts ticked.
            assertTrue(ticked(configure, 0) && ticked(configure, 1));
            int id = save(configure);
            assertEquals(2, WidgetProvider.getWidgetFeeds(ctx, id).size());
            assertEquals("Harbour Notes", text(id, R.id.widget_title));     // the first by title
        }
        // The third widget saved, id 3 and the large size, stores its size as 4x3.
        assertEquals("4x3", FeedStore.getPrefs(ctx).getString("widgetSize_3", null));
    }

    @Test
    public void selectAllCancelAndSaveTheChosenFeed() throws Exception {
        WidgetConfigure configure = add(WidgetProvider.class);
        shadowOf(configure).clickMenuItem(0);       // Select all: all were ticked, so none now
        assertFalse(ticked(configure, 0) || ticked(configure, 1));
        // With nothing ticked, save is disabled.
        assertFalse(configure.findViewById(R.id.save_button).isEnabled());
        shadowOf(configure).clickMenuItem(0);
        assertTrue(ticked(configure, 0) && ticked(configure, 1));

        // A second widget, id 2, is opened and cancelled: it returns RESULT_CANCELED and stores no
        // feed list.
        WidgetConfigure cancelled = add(WidgetProvider.class);
        cancelled.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(FeedStore.getPrefs(ctx).getString("widgetFeeds2", null));

        tap(configure, 1);                          // untick Workshop Log, keep Harbour Notes
        int id = save(configure);
        assertEquals(1, WidgetProvider.getWidgetFeeds(ctx, id).size());
        assertEquals("Harbour Notes", text(id, R.id.widget_title));
        // Harbour Notes has 3 unread articles, so rows 1 to 3 hold titles and row 4 is empty.
        assertEquals("3", text(id, R.id.widget_unread_count));
        assertEquals("Ferry timetable changes", text(id, R.id.widget_item1));
        assertEquals(ThemeColors.getInstance().unreadColor, color(id, R.id.widget_item1));
        assertEquals("", text(id, R.id.widget_item4));
        // With one feed there is nothing to move to: the next arrow is hidden and no rotation
        // request exists, even though rotation is ticked by default.
        assertEquals(View.INVISIBLE, view(id).findViewById(R.id.widget_next).getVisibility());
        assertTrue(rotation(id).isEmpty());
    }

    @Test
    public void selectAllWhileTheFeedsLoadDoesNothing() throws Exception {
        // Id 7 is never bound; only the configure screen is under test here.
        Intent intent = new Intent(ctx, WidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // Built without setup(), and the menu is clicked before the feed load delivers its result;
        // select all then has no effect, and the list arrives with both feeds ticked.
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, intent).create().start().resume().get();
        shadowOf(configure).clickMenuItem(0);       // the load's result waits on the main looper
        await(() -> list(configure).getAdapter() != null);
        assertTrue(ticked(configure, 0) && ticked(configure, 1));
    }

    @Test
    public void aWidgetPlacedWithNoFeedsShowsTheFirstOneAdded() throws Exception {
        // All feeds are deleted first, so the widget is configured with none to choose from.
        ctx.getContentResolver().delete(Provider.feedsUri, null, null);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run and must be
        // none at the end; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The id add is about to bind.
            int id = nextId;
            add(WidgetProvider.class);
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(new ComponentName(ctx, WidgetProvider.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
            ctx.sendBroadcast(update);
            await(() -> FeedStore.getPrefs(ctx).contains("widgetFeeds" + id));  // found none to fall back on
            // Once a feed exists, a second update broadcast draws the widget with it.
            load("Harbour Notes", "/rss2.xml");
            ctx.sendBroadcast(update);
            await(() -> view(id) != null);
            assertEquals("Harbour Notes", text(id, R.id.widget_title));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void arrowsAndAutoRotateMoveThroughTheChosenFeeds() throws Exception {
        WidgetConfigure configure = add(WidgetProvider.class);
        // Rotation is ticked by default, so saving with two feeds shows the next arrow and creates
        // one rotation request.
        assertTrue(((CheckBox) configure.findViewById(R.id.widget_rotate_checkbox)).isChecked());
        int id = save(configure);
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_next).getVisibility());

        view(id).findViewById(R.id.widget_next_touch_area).performClick();
        await(() -> text(id, R.id.widget_title).equals("Workshop Log"));
        view(id).findViewById(R.id.widget_previous_touch_area).performClick();
        await(() -> text(id, R.id.widget_title).equals("Harbour Notes"));

        List<WorkInfo> rotation = rotation(id);
        assertEquals(1, rotation.size());
        // The rotation request repeats every 15 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(15), TestMainApp.workManager.getWorkDatabase().workSpecDao()
                .getWorkSpec(rotation.get(0).getId().toString()).intervalDuration);
        // Running it once moves the widget from Harbour Notes to Workshop Log; work runs inline,
        // so the title can be read straight after.
        TestMainApp.runWork(rotation.get(0).getId().toString());
        assertEquals("Workshop Log", text(id, R.id.widget_title));
    }

    @Test
    public void tappingTheWidgetOpensItsFeedInTheReader() throws Exception {
        int id = save(add(MediumWidgetProvider.class));
        // Tapping the frame starts the list reader on the widget's current feed, with the feed URL
        // as the intent's data.
        view(id).findViewById(R.id.widget_frame).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScrollListReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(harbour, open.getDataString());
    }

    @Test
    public void readingEditingAndUpdatingRefreshWidgetsOfEverySize() throws Exception {
        // One widget of each size, all starting on Harbour Notes, the first feed by title.
        int[] ids = {save(add(WidgetProvider.class)), save(add(MediumWidgetProvider.class)), save(add(LargeWidgetProvider.class))};

        // reading: articles read while the list reader is open show read once it is left
        ActivityController<ScrollListReaderActivity> reader = Robolectric.buildActivity(ScrollListReaderActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(harbour))
                        .setClass(ctx, ScrollListReaderActivity.class)).setup();
        // Marked read while the reader is open; the widgets are expected to catch up only once the
        // reader pauses.
        new FeedItemStore(ctx).markAllRead();
        reader.pause();
        for (int id : ids) await(() -> text(id, R.id.widget_unread_count).equals("0"));
        // The large widget's first row turns to the read colour.
        assertEquals(ThemeColors.getInstance().readColor, color(ids[2], R.id.widget_item1));

        // editing: a new title
        MainListActivity list = Robolectric.buildActivity(MainListActivity.class).setup().get();
        // The dialog is shown through the list's fragment manager; idling the looper lets the
        // fragment actually show it.
        EditFeedDialog.newInstance(false, FeedStore.getFeedByUrl(ctx, harbour)).show(list.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_edit)).setText("Harbour News");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving a new title redraws every widget with it.
        for (int id : ids) await(() -> text(id, R.id.widget_title).equals("Harbour News"));

        // a finished update: a new article
        server.put("/rss2.xml", "<rss version=\"2.0\"><channel><title>Harbour Notes</title><item><title>Storm warning</title>"
                + "<guid>storm</guid><pubDate>" + new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                .format(new java.util.Date()) + "</pubDate></item></channel></rss>");
        UpdateTest.awaitScheduling(); // the app's start schedules the periodic update on a thread of its own
        WorkInfo periodic = null;
        // Only the enqueued periodic request is taken; cancelled ones left by rescheduling share
        // the tag.
        for (WorkInfo wi : WorkManager.getInstance(ctx).getWorkInfosByTag("update_all_periodic").get())
            if (wi.getState() == WorkInfo.State.ENQUEUED) periodic = wi;
        TestMainApp.runWork(periodic.getId().toString());
        // The served feed now holds one new article dated now, so after the run it becomes every
        // widget's first row.
        for (int id : ids) await(() -> text(id, R.id.widget_item1).equals("Storm warning"));
    }

    @Test
    public void deletingAWidgetClearsItsSettingsAndRotation() throws Exception {
        int id = save(add(LargeWidgetProvider.class));
        // A large widget with two feeds starts with one rotation request and a stored feed list.
        assertEquals(1, rotation(id).size());
        assertTrue(FeedStore.getPrefs(ctx).contains("widgetFeeds" + id));
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(ctx, LargeWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The delete broadcast is handled on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rotation(id).isEmpty());
        // All three per-widget keys are removed along with the rotation request.
        for (String key : new String[]{"widgetFeeds", "widgetIndex", "widgetIsAutoRotate"})
            assertFalse(key, FeedStore.getPrefs(ctx).contains(key + id));
    }

    @Test
    public void atMost23TitlesAndUnreadFirstWhenReadOnesHide() throws Exception {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Aardvark</title>");
        // Item i is dated i days before Item 0, so Item 0 is the newest and Item 24 the oldest.
        for (int i = 0; i < 25; i++)
            rss.append("<item><title>Item ").append(i).append("</title><guid>g").append(i).append("</guid><pubDate>")
                    .append(String.format("Mon, %02d Nov 2026 10:00:00 GMT", 30 - i)).append("</pubDate></item>");
        server.put("/busy.xml", rss.append("</channel></rss>").toString());
        // Titled Aardvark so it sorts first by title, which makes it the feed a new widget opens
        // on.
        load("Aardvark", "/busy.xml");
        try (android.database.Cursor c = ctx.getContentResolver().query(Provider.articlesUri,
                new String[]{"_id"}, "title=?", new String[]{"Item 0"}, null)) {
            c.moveToFirst();
            new FeedItemStore(ctx).markRead(c.getLong(0));      // the newest
        }

        int id = save(add(WidgetProvider.class));
        // Rows run newest first with the read Item 0 still shown, and the 23rd row ends at Item
        // 22, so two of the 25 items are not shown.
        assertEquals("Item 0", text(id, R.id.widget_item1));
        assertEquals(ThemeColors.getInstance().readColor, color(id, R.id.widget_item1));
        assertEquals("Item 22", text(id, R.id.widget_item23));

        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean("autohide_read_on_open", true).commit();
        WidgetProvider.refreshAllWidgets(ctx);
        // With autohide_read_on_open on, the redraw leaves out the read Item 0, so the rows now
        // run from Item 1 to Item 23.
        await(() -> text(id, R.id.widget_item1).equals("Item 1"));  // the read one drops out
        assertEquals("Item 23", text(id, R.id.widget_item23));
    }

    @Test
    public void titleCountAndArticleTitlesCanBeReadInBothThemes() throws Exception {
        for (boolean dark : new boolean[]{false, true}) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putBoolean("theme_automatic", false).putBoolean("theme_dark", dark).commit();
            // A new widget is added each pass, under the theme just stored.
            int id = save(add(WidgetProvider.class));
            assertEquals(ThemeColors.getInstance().unreadColor, color(id, R.id.widget_item1));
            // A ratio over 4.5 is the WCAG AA minimum for normal-size text.
            for (int viewId : new int[]{R.id.widget_title, R.id.widget_unread_count, R.id.widget_item1})
                assertTrue("contrast in " + (dark ? "dark" : "light"), contrast(view(id).findViewById(viewId)) > 4.5);
        }
    }

    /** The contrast ratio of a text to the nearest background behind it (WCAG's formula). */
    static double contrast(TextView text) {
        // Climbs parents to the nearest view that has a background.
        View v = text;
        while (v.getBackground() == null) v = (View) v.getParent();
        Drawable bg = v.getBackground();
        // Only solid colour and gradient backgrounds are read; for a gradient, the default colour
        // of its colour list is used.
        int back = bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor()
                : ((GradientDrawable) bg).getColor().getDefaultColor();
        // Each relative luminance gets 0.05 added, and the larger over the smaller gives a ratio
        // from 1 to 21: black on white is 1.05 / 0.05 = 21.
        double a = Color.luminance(text.getCurrentTextColor()) + 0.05, b = Color.luminance(back) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }
}
