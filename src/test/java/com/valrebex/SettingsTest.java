/*
 * Drives the Settings activity under Robolectric and checks each preference in two ways. The first
 * is the summary a list preference shows after a choice. The second is that flipping a box or
 * choosing a value changes what the matching static Settings getter returns. setUp builds and
 * fully starts a fresh Settings activity for every test, and tearDown waits for background workers
 * so nothing from one test runs into the next. The storage test loads generated feeds from a local
 * FeedServer through the same Feed.loadContent call the app uses, so max_messages and
 * delete_older_than are judged by how many articles a load keeps.
 */
package com.valrebex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import app.feeds.FeedStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

/** The Settings screen: each preference's summary and its effect where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Context ctx;
    ActivityController<Settings> controller;
    Settings screen;

    @Before
    public void setUp() {
        // The static flag is set before the activity is built, because setup() below runs onCreate
        // through onResume at once.
        Provider.databaseSeeded = true;
        ctx = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // preference screen and its summaries already exist when a test body begins.
        controller = Robolectric.buildActivity(Settings.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for background work a test started, such as a feed load, so it cannot finish
        // inside the next test's sandbox.
        MainListTest.awaitWorkers();
    }

    /**
     * String.valueOf turns a null summary into the text "null", so a missing summary fails the
     * equality check with a readable value instead of throwing.
     */
    String summary(String key) {
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    /**
     * The value is the raw list value, not its label: choosing "240" is expected to read back as
     * the summary "4 hours".
     */
    void choose(String key, String value) {
        ((ListPreference) screen.findPreference(key)).setValue(value);
    }

    /** 30 items, one every 5 hours back from now. */
    static String busyFeed(String guid) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Busy</title>");
        // Item i is dated i*5 hours before now: item 4 is 20 hours old and item 5 is 25 hours old,
        // so exactly five items fall within the last day.
        for (int i = 0; i < 30; i++) {
            // RFC 822 pattern as used by RSS pubDate; Locale.US keeps day and month names in
            // English whatever the JVM's default locale is.
            rss.append("<item><title>Item ").append(i).append("</title><guid>").append(guid).append(i)
                    .append("</guid><pubDate>").append(rfc822.format(new Date(System.currentTimeMillis() - i * 5 * 3600_000L)))
                    .append("</pubDate></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Loads a new feed as the app does; returns how many articles it keeps. */
    int load(String url) {
        // The feed row must exist before the load, because getFeedByUrl below looks it up to count
        // its articles.
        FeedStore.saveFeed(ctx, "Busy", url, CategoryInfo.UNCATEGORIZED_ID);
        // The load runs on the test thread and the count is read right after it, so everything it
        // stored is already counted.
        new Feed(url).loadContent(false, ctx, CommonUtil.createHttpClient(ctx), true);
        // Freshly loaded articles are all unread, so the unread count equals the number the load
        // kept.
        return FeedStore.countUnreadInFeed(ctx, FeedStore.getFeedByUrl(ctx, url).id);
    }

    @Test
    public void eachListPreferenceShowsItsChoice() {
        assertEquals("1 hour", summary("update_auto_interval"));
        assertEquals("Automatic", summary("max_messages"));
        assertEquals("Never", summary("delete_older_than"));
        assertEquals("Selected feeds only", summary("cache_images"));
        assertEquals("16", summary("font_size"));
        assertEquals("18", summary("title_font_size"));
        // feedly_test is expected to be absent from the start, and the sync box unticked by
        // default.
        assertNull(screen.findPreference("feedly_test"));
        assertFalse(((CheckBoxPreference) screen.findPreference("feedly_sync")).isChecked());

        choose("update_auto_interval", "240");
        choose("max_messages", "50");
        choose("delete_older_than", "7");
        choose("cache_images", "3");
        choose("font_size", "20");
        choose("title_font_size", "12");
        // leaving and coming back refreshes the summaries again (feedly_test is gone by then)
        controller.pause().resume();
        // Each summary now shows the label for the stored raw value: 240 minutes reads "4 hours",
        // 7 days reads "1 week", and cache level 3 reads "All feeds, always".
        assertEquals("4 hours", summary("update_auto_interval"));
        assertEquals("50", summary("max_messages"));
        assertEquals("1 week", summary("delete_older_than"));
        assertEquals("All feeds, always", summary("cache_images"));
        assertEquals("20", summary("font_size"));
        assertEquals("12", summary("title_font_size"));
        // The getters parse the same stored strings back as numbers, so "20" gives 20 and "3"
        // gives 3.
        assertEquals(20, Settings.getFontSize(ctx));
        assertEquals(12, Settings.getTitleFontSize(ctx));
        assertEquals(3, Settings.getCacheImages(ctx));
    }

    @Test
    public void eachToggleReachesTheSettingTheAppReads() {
        // Each row pairs a checkbox key with the getter the app reads it through; the loop below
        // treats every row the same way.
        Object[][] toggles = {
                {"update_on_open", (BooleanSupplier) () -> Settings.isUpdateOnOpen(ctx)},
                {"sort_reversed", (BooleanSupplier) () -> Settings.isSortReversed(ctx)},
                {"hide_read", (BooleanSupplier) () -> Settings.isHideRead(ctx)},
                {"autohide_read_on_open", (BooleanSupplier) () -> Settings.isAutohideReadOnOpen(ctx)},
                {"mark_all_read_closes", (BooleanSupplier) () -> Settings.isMarkAllReadCloses(ctx)},
                {"read_in_fullscreen", (BooleanSupplier) () -> Settings.isReadInFullscreen(ctx)},
                {"scroll_to_top_on_expand", (BooleanSupplier) () -> Settings.isScrollToTopOnExpand(ctx)},
                {"allow_plugins", (BooleanSupplier) () -> Settings.isAllowPlugins(ctx)},
                {"use_serif_font", (BooleanSupplier) () -> Settings.isUseSerifFont(ctx)},
                {"long_dates", (BooleanSupplier) () -> Settings.isLongDates(ctx)},
                {"compressed_titles", (BooleanSupplier) () -> Settings.isCompressedTitles(ctx)},
                {"scale_images", (BooleanSupplier) () -> Settings.isScaleImages(ctx)},
                {"action_buttons", (BooleanSupplier) () -> Settings.isActionButtons(ctx)},
                {"groupByCategory", (BooleanSupplier) () -> Settings.isGroupByCategory(ctx)},
                {"hideCategories", (BooleanSupplier) () -> Settings.isHideCategories(ctx)},
                {"hide_all_items", (BooleanSupplier) () -> Settings.isHideAllItems(ctx)},
                {"wifi_only", (BooleanSupplier) () -> Settings.isWifiOnly(ctx)},
                {"notification_new_only", (BooleanSupplier) () -> Settings.isNotificationNewOnly(ctx)},
                {"notification_alert_light", (BooleanSupplier) () -> Settings.isNotificationAlertLight(ctx)},
                {"notification_alert_sound", (BooleanSupplier) () -> Settings.isNotificationAlertSound(ctx)},
        };
        for (Object[] toggle : toggles) {
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference((String) toggle[0]);
            BooleanSupplier read = (BooleanSupplier) toggle[1];
            // The box and the getter must already agree before any change, which catches a getter
            // whose default differs from the screen's default.
            assertEquals(toggle[0] + " default", box.isChecked(), read.getAsBoolean());
            // Flipping rather than setting true covers boxes whose default is on as well as those
            // whose default is off.
            box.setChecked(!box.isChecked());
            assertEquals((String) toggle[0], box.isChecked(), read.getAsBoolean());
        }
    }

    @Test
    public void themeChoiceRecreatesTheScreen() {
        ((CheckBoxPreference) screen.findPreference("theme_automatic")).setChecked(false);
        assertTrue(Settings.isDarkTheme(ctx));
        // Read through controller.get(), which at this point still returns the same activity as
        // screen.
        CheckBoxPreference dark = (CheckBoxPreference) controller.get().findPreference("theme_dark");
        assertTrue(dark.isEnabled());
        dark.setChecked(false);
        assertFalse(Settings.isDarkTheme(ctx));
        // Running the main looper lets the queued recreation happen; the recreated activity is a
        // new instance, so controller.get() no longer returns screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(screen, controller.get());
    }

    @Test
    public void storageSettingsLimitWhatAFeedLoadKeeps() throws Exception {
        // base() gives the address under which the paths put below are served.
        FeedServer server = new FeedServer(0);
        try {
            // Different guid prefixes ("a0".."a29" and "b0".."b29"), so the second feed's items
            // can never match the first feed's as already stored.
            server.put("/busy.xml", busyFeed("a"));
            server.put("/busy2.xml", busyFeed("b"));

            // With a cap of 25, 25 of the 30 items are kept; delete_older_than is still Never at
            // this point.
            choose("max_messages", "25");
            assertEquals(25, load(server.base() + "/busy.xml"));
            // One day: of items at 0, 5, 10 ... 145 hours old, only the first five are under 24
            // hours, so the age limit and not the cap of 25 sets the count.
            choose("delete_older_than", "1");
            assertEquals(5, load(server.base() + "/busy2.xml"));  // 0, 5, 10, 15, 20 hours old
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
    }
}
