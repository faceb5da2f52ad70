/*
 * Exercises the Organize screen for feeds and categories, the dialogs it opens and FeedPicker,
 * always reaching them from MainListActivity's options or context menus as a user does. setUp
 * marks the intro as shown and clears Provider.databaseSeeded, so every test starts on the canned
 * categories and feeds. Checks then read the Provider's tables through column() or FeedStore
 * rather than trusting the screens alone. Gestures are built as timed MotionEvents by touch(),
 * whose shared gestureStart ties every event of a gesture to its down. mainList must run before
 * organize, which reads the intent the list started and pauses the controller mainList stored.
 */
package com.valrebex;

import static com.valrebex.MainListTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feeds.FeedStore;

import dialogs.EditFeedDialog;

/**
 * Organize (feeds, one category's feeds, categories), its category actions and FeedPicker,
 * reached from the main list's menus as the user does. Data: the canned feeds, through the
 * real Provider.
 */
@RunWith(RobolectricTestRunner.class)
public class OrganizeTest {

    /**
     * URLs of the canned feeds, used to check which feed rows the Provider keeps and in which
     * order.
     */
    static final String BBC = "https://feeds.bbci.co.uk/news/rss.xml";
    static final String NPR = "https://feeds.npr.org/1001/rss.xml";
    static final String ARS = "https://feeds.arstechnica.com/arstechnica/index";
    static final String HN = "https://news.ycombinator.com/rss";
    static final String NASA = "https://www.nasa.gov/rss/dyn/breaking_news.rss";

    /**
     * The application context, set again before each test.
     */
    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // False makes the Provider seed the canned data when it first opens the database.
        Provider.databaseSeeded = false;
        // With showed_intro set, the launcher skips Setup, so mainList lands on the list itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showed_intro", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Shared with MainListTest: no worker may outlive this test.
        MainListTest.awaitWorkers();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
    /**
     * Reads one column of every row a query on the URI returns, in sort order. where is passed as
     * a raw selection without arguments, and a NULL cell is added as null, which the untitled-feed
     * sort test relies on.
     */
    static List<String> column(Uri uri, String column, String where, String sort) {
        List<String> out = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, where, null, sort)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    static long categoryId(String title) {
        // Looks the category up by exact title among all categories; -100 is returned when none
        // matches, and tests compare against it to check that a category is gone.
        for (CategoryInfo cat : FeedStore.getCategories(RuntimeEnvironment.getApplication(), "title")) {
            if (cat.name.equals(title)) return cat.id;
        }
        return -100;
    }

    /**
     * Set by mainList and used by organize to pause and stop that same list.
     */
    ActivityController<MainListActivity> mainController;

    MainListActivity mainList() {
        mainController = Robolectric.buildActivity(MainListActivity.class).setup();
        MainListActivity main = mainController.get();
        // More than the two fixed rows, All items and Starred items, means the seeded categories
        // have loaded.
        await(() -> main.listItems.size() > 2);
        idle();
        return main;
    }

    /** Starts the screen the main list asked for; the list goes to the background, as on a device. */
    Organize organize(MainListActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        mainController.pause().stop();
        Organize org = Robolectric.buildActivity(Organize.class, intent).setup().get();
        // Waits for the screen's own load; rows and positions used by the tests are only
        // meaningful after it.
        await(() -> org.adapter != null && !org.items.isEmpty());
        idle();
        return org;
    }

    /** Long-presses a row and picks an item of the context menu the activity builds for it. */
    static void contextMenu(ListView list, int position, int itemId) {
        // The row's view is found among those on screen, hence the subtraction of the first
        // visible position; Robolectric then shows the context menu as an AlertDialog.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matched by id, not position, so the order in which the activity adds its items does
            // not matter.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                menu.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when the menu built for this row has no such item.
        fail("no menu item " + itemId);
    }

    /**
     * Down time of the gesture in progress, shared by all events after its ACTION_DOWN. Being
     * static, only one gesture can be built at a time.
     */
    static long gestureStart;

    /**
     * Sends a touch event {@code time} ms into the gesture. A gesture starts at the looper's
     * clock, which waitFor moves on: stamped at 0, a down would find its long-press timeout due
     * already and a fling after it would not count.
     */
    static void touch(View view, int action, float x, float y, long time) {
        if (action == MotionEvent.ACTION_DOWN) gestureStart = SystemClock.uptimeMillis();
        // The event time is the down time plus the offset: a move sent with time 50 is stamped 50
        // ms after its down.
        MotionEvent ev = MotionEvent.obtain(gestureStart, gestureStart + time, action, x, y, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void dragFeedToNewPlaceSavesOrder() {
        MainListActivity main = mainList();
        shadowOf(main).clickMenuItem(R.id.organize_feeds);
        Organize org = organize(main);
        // Grab BBC (row 0) by its handle and drop it where the third row is.
        touch(org.listView, MotionEvent.ACTION_DOWN, 24, 32, 0);
        // The drag moves in steps, so the list sees it pass intermediate rows before the drop.
        touch(org.listView, MotionEvent.ACTION_MOVE, 24, 160, 50);
        touch(org.listView, MotionEvent.ACTION_MOVE, 24, 224, 100);
        touch(org.listView, MotionEvent.ACTION_UP, 24, 224, 150);
        // The first feed dropped on the third place moves the two after it up by one; the others
        // keep their places.
        List<String> expected = Arrays.asList("NPR News", "Ars Technica", "BBC News", "Hacker News", "NASA Breaking News");
        // Checked in the Provider by sortOrder, since the new order is saved in the background.
        await(() -> expected.equals(column(Provider.feedsUri, "title", null, "sortOrder")));
    }

    @Test
    public void dragToTheTopOfAScrolledListDropsInTheFirstShownRowsPlace() {
        // Seven extra feeds make the list long enough to scroll.
        for (int i = 0; i < 7; i++) FeedStore.saveFeed(app, "Extra " + i, "http://127.0.0.1/extra" + i, -1);
        MainListActivity main = mainList();
        shadowOf(main).clickMenuItem(R.id.organize_feeds);
        Organize org = organize(main);
        // Position 4 becomes the first row shown, so holding a row at the top edge should drop it
        // there.
        org.listView.setSelection(4);
        idle();
        // With position 4 at the top, position 6 is the third row on screen.
        String moved = org.items.get(6).title;
        // Grab the third row shown (position 6) and hold it at the list's top edge.
        touch(org.listView, MotionEvent.ACTION_DOWN, 24, 160, 0);
        touch(org.listView, MotionEvent.ACTION_MOVE, 24, 40, 50);
        touch(org.listView, MotionEvent.ACTION_UP, 24, 40, 100);
        // Checked on the screen's own items, where the move shows at once.
        assertEquals(4, row(org, moved));
    }

    @Test
    public void sortFeedsWithAnUntitledOne() {
        // A feed saved without a title sorts first, ahead of all named ones; the rest follow
        // alphabetically.
        FeedStore.saveFeed(app, null, "http://127.0.0.1/untitled.xml", -1);
        MainListActivity main = mainList();
        shadowOf(main).clickMenuItem(R.id.organize_feeds);
        Organize org = organize(main);
        shadowOf(org).clickMenuItem(R.id.sort_feeds);
        List<String> expected = Arrays.asList(null, "Ars Technica", "BBC News", "Hacker News", "NASA Breaking News", "NPR News");
        await(() -> expected.equals(column(Provider.feedsUri, "title", null, "sortOrder")));
    }

    @Test
    public void flingFeedOfCategoryDeletesItWithData() {
        FeedMeta meta = FeedMeta.loadMeta(app, NPR);
        meta.maxMessages = 10;
        // A non-zero maxMessages is stored first, so the removal of the feed's data shows as it
        // reading back 0.
        FeedMeta.saveMeta(app, NPR, meta);
        MainListActivity main = mainList();
        // Opened from the News row's context menu, so Organize lists only that category's feeds
        // and takes its name as the title.
        contextMenu(main.listView, main.listItems.indexOf(find(main, "News")), R.id.category_organize_feeds);
        Organize org = organize(main);
        assertEquals("News", org.getTitle());
        // Grab NPR (row 1) by its handle, then fling it to the left.
        touch(org.listView, MotionEvent.ACTION_DOWN, 40, 96, 0);
        idle();
        // Moves 10 ms apart, from x 40 to 0, give a quick leftward swipe that counts as a fling.
        touch(org.listView, MotionEvent.ACTION_MOVE, 20, 96, 10);
        touch(org.listView, MotionEvent.ACTION_UP, 0, 96, 20);
        // News held two feeds, and one is left on screen at once, before the background delete
        // ends.
        assertEquals(1, org.items.size());
        // the row is deleted first, then the feed's data: wait for the state after both
        await(() -> column(Provider.feedsUri, "url", null, null).size() == 4
                && FeedMeta.loadMeta(app, NPR).maxMessages == 0);
        // Four of the five feeds remain, and the flung one is not among them.
        assertFalse(column(Provider.feedsUri, "url", null, null).contains(NPR));
    }

    static Typed find(MainListActivity main, String name) {
        // Returns null when no row has the name; callers poll on that to wait for a row to appear.
        for (Typed item : main.listItems) if (name.equals(item.toString())) return item;
        return null;
    }

    @Test
    public void sortCategoriesByTitle() {
        MainListActivity main = mainList();
        shadowOf(main).clickMenuItem(R.id.organize_categories);
        Organize org = organize(main);
        shadowOf(org).clickMenuItem(R.id.sort_feeds);
        // Sort orders the categories by title, with Uncategorized placed among them like any
        // other.
        List<String> expected = Arrays.asList("News", "Science", "Technology", "Uncategorized");
        await(() -> expected.equals(column(Provider.categoriesUri, "title", null, "sortOrder")));
    }

    @Test
    public void deleteAllFeedsAfterConfirm() {
        MainListActivity main = mainList();
        shadowOf(main).clickMenuItem(R.id.organize_feeds);
        Organize org = organize(main);
        shadowOf(org).clickMenuItem(R.id.delete_all);
        // Confirming shows a progress dialog while the feeds are deleted; it closing marks the end
        // of the work.
        clickOk(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(column(Provider.feedsUri, "url", null, null).isEmpty());
        // The screen's list is emptied too, not just the Provider.
        assertEquals(0, org.listView.getCount());
    }

    Organize organizeCategories() {
        MainListActivity main = mainList();
        shadowOf(main).clickMenuItem(R.id.organize_categories);
        return organize(main);
    }

    static int row(Organize org, String title) {
        // Position of the first item with this title on the Organize screen, or -1 when absent.
        for (int i = 0; i < org.items.size(); i++) if (title.equals(org.items.get(i).title)) return i;
        return -1;
    }

    @Test
    public void flingCategoryDeletesItAndItsFeeds() {
        Organize org = organizeCategories();
        // Rows are taken as 64 px high, so the middle of the row at position p lies at p * 64 +
        // 32; position 2 gives 160.
        int y = row(org, "News") * 64 + 32;
        // The same down, move and up sequence as the feed fling: x from 40 to 0 within 20 ms.
        touch(org.listView, MotionEvent.ACTION_DOWN, 40, y, 0);
        idle();
        touch(org.listView, MotionEvent.ACTION_MOVE, 20, y, 10);
        touch(org.listView, MotionEvent.ACTION_UP, 0, y, 20);
        assertEquals(-1, row(org, "News"));
        // No category with this title is found in the store any more.
        assertEquals(-100, categoryId("News"));
        // The News feeds are deleted with the category; only the other three remain, in insertion
        // order.
        assertEquals(Arrays.asList(ARS, HN, NASA), column(Provider.feedsUri, "url", null, "_id"));
    }

    @Test
    public void addCategoryFromMenu() {
        Organize org = organizeCategories();
        shadowOf(org).clickMenuItem(R.id.add_category);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_category_name)).setText(" Podcasts ");
        clickOk(dialog);
        // Found under the trimmed name, so the spaces typed around it were dropped on save.
        assertTrue(categoryId("Podcasts") > 0);
        // The store is written at once, but the screen's row comes from a later reload, hence the
        // wait.
        await(() -> row(org, "Podcasts") >= 0);
    }

    @Test
    public void renameCategory() {
        Organize org = organizeCategories();
        long id = categoryId("Science");
        contextMenu(org.listView, row(org, "Science"), R.id.category_edit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_category_name);
        // The dialog opens filled with the current title.
        assertEquals("Science", name.getText().toString());
        name.setText("Space");
        clickOk(dialog);
        // Looked up by the old id, so the rename kept the same category row.
        assertEquals("Space", FeedStore.getCategoryTitle(app, id));
        await(() -> row(org, "Space") >= 0);
    }

    @Test
    public void pickCategoryColour() {
        Organize org = organizeCategories();
        long id = categoryId("Science");
        contextMenu(org.listView, row(org, "Science"), R.id.category_pick_color);
        Dialog picker = ShadowDialog.getLatestDialog();
        View wheel = picker.findViewById(R.id.color_picker);
        // Touch the ring right of the centre (red), then press and release the centre.
        touch(wheel, MotionEvent.ACTION_DOWN, 184, 100, 0);
        touch(wheel, MotionEvent.ACTION_UP, 184, 100, 10);
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 100, 20);
        touch(wheel, MotionEvent.ACTION_UP, 100, 100, 30);
        // The release on the centre confirms the colour and closes the picker.
        assertFalse(picker.isShowing());
        // The chosen colour is stored as text in the category's tag column.
        assertEquals(Arrays.asList("#ffff0000"), column(Provider.categoriesUri, "tag", "_id=" + id, null));
    }

    @Test
    public void deleteCategoryAfterConfirm() {
        Organize org = organizeCategories();
        contextMenu(org.listView, row(org, "Technology"), R.id.category_delete);
        clickOk(ShadowDialog.getLatestDialog());
        assertEquals(-1, row(org, "Technology"));
        assertEquals(-100, categoryId("Technology"));
        // The Technology feeds go with the category; the three others keep their insertion order.
        assertEquals(Arrays.asList(BBC, NPR, NASA), column(Provider.feedsUri, "url", null, "_id"));
    }

    @Test
    public void assignFeedsWithFeedPicker() {
        Organize org = organizeCategories();
        long news = categoryId("News");
        contextMenu(org.listView, row(org, "News"), R.id.category_assign_feeds);
        // Assign feeds starts FeedPicker for the category, and the picker is built from that
        // intent.
        ActivityController<FeedPicker> controller =
                Robolectric.buildActivity(FeedPicker.class, shadowOf(org).getNextStartedActivity()).setup();
        FeedPicker picker = controller.get();
        // Rows are only checked once the picker's feed list is filled.
        await(() -> picker.feeds != null);
        ListView list = picker.getListView();
        for (int i = 0; i < picker.feeds.size(); i++) {
            String url = picker.feeds.get(i).url;
            // Checking a feed adds it to the category, and unchecking takes it out.
            if (url.equals(ARS)) list.setItemChecked(i, true);
            if (url.equals(NPR)) list.setItemChecked(i, false);
        }
        picker.finish();
        // The choices are written when the picker finishes and pauses, not on each tick.
        controller.pause();
        assertEquals(Arrays.asList(BBC, ARS), column(Provider.feedsUri, "url", "categoryId=" + news, "_id"));
        // A feed taken out of its category goes back to -1, the uncategorized id.
        assertEquals(Arrays.asList("-1"), column(Provider.feedsUri, "categoryId", "url='" + NPR + "'", null));
    }

    @Test
    public void feedPickerHandsOkToTheCallerAsItCloses() {
        Organize org = organizeCategories();
        contextMenu(org.listView, row(org, "News"), R.id.category_assign_feeds);
        ActivityController<FeedPicker> controller =
                Robolectric.buildActivity(FeedPicker.class, shadowOf(org).getNextStartedActivity()).setup();
        await(() -> controller.get().feeds != null);
        // Flipping one check, whatever its state, is enough to have a choice to report.
        controller.get().getListView().setItemChecked(0, !controller.get().getListView().isItemChecked(0));
        controller.get().finish(); // as Back does
        int handedOver = shadowOf(controller.get()).getResultCode(); // what finish gives the caller
        controller.pause();
        assertEquals(Activity.RESULT_OK, handedOver);
    }

    /** Opens Edit feed from the main list's context menu of the feed row with this title. */
    EditFeedDialog editFeed(MainListActivity main, String title) {
        contextMenu(main.listView, main.listItems.indexOf(find(main, title)), R.id.feed_edit);
        idle();
        // The dialog is a fragment that the list adds under the tag "dialog".
        return (EditFeedDialog) main.getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void editFeedSavesAndShowsChanges() {
        // With categories hidden, feed rows show directly, so a feed can be found without
        // expanding.
        Settings.setHideCategories(app, true);
        MainListActivity main = mainList();
        Dialog dialog = editFeed(main, "BBC News").getDialog();
        ((EditText) dialog.findViewById(R.id.title_edit)).setText("BBC World");
        ((EditText) dialog.findViewById(R.id.url_edit)).setText("http://127.0.0.1/world.xml");
        Spinner categories = dialog.findViewById(R.id.spinner_category);
        // The last spinner entry stands for a new category and makes the name field appear.
        categories.setSelection(categories.getCount() - 1);
        idle();
        EditText newCategory = dialog.findViewById(R.id.new_category_name);
        assertEquals(View.VISIBLE, newCategory.getVisibility());
        newCategory.setText("World");
        // The login fields are only used after this button is pressed.
        dialog.findViewById(R.id.button_add_login).performClick();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("reader");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
        ((CheckBox) dialog.findViewById(R.id.checkbox_no_auto)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.max_msg_spinner)).setSelection(3);
        // Saves the title, the new URL, the new category, the login, the no-auto flag and the
        // message limit together.
        clickOk(dialog);

        FeedInfo feed = FeedStore.getFeedByUrl(app, "http://127.0.0.1/world.xml");
        assertEquals("BBC World", feed.title);
        // The category typed in the dialog now exists and holds the feed.
        assertEquals(categoryId("World"), feed.categoryId);
        FeedMeta meta = FeedMeta.loadMeta(app, feed.url);
        // Position 3 of the max-messages spinner stands for 50.
        assertEquals(50, meta.maxMessages);
        assertTrue(meta.noAutoUpdate);
        assertEquals("secret", meta.getPassword());

        await(() -> find(main, "BBC World") != null);
        // Reopening reads everything back from the store, new category included.
        dialog = editFeed(main, "BBC World").getDialog();
        assertEquals("BBC World", ((EditText) dialog.findViewById(R.id.title_edit)).getText().toString());
        assertEquals("World", ((CategoryInfo) ((Spinner) dialog.findViewById(R.id.spinner_category)).getSelectedItem()).name);
        assertEquals("50", ((Spinner) dialog.findViewById(R.id.max_msg_spinner)).getSelectedItem());
        assertEquals("reader", ((EditText) dialog.findViewById(R.id.username_edit)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox_no_auto)).isChecked());
    }

    @Test
    public void newUrlIsSubscribedWithFeedlySync() {
        Settings.setHideCategories(app, true);
        // With sync on, saving a changed URL must also reach the sync service for both the old URL
        // and the new one.
        Settings.setFeedlySync(app, true);
        MainListActivity main = mainList();
        Dialog dialog = editFeed(main, "NPR News").getDialog();
        ((EditText) dialog.findViewById(R.id.url_edit)).setText("http://127.0.0.1/npr.xml");
        clickOk(dialog);
        List<String> sent = new ArrayList<>();
        // Drains every service start the app made, in order, recording each as action and url.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            sent.add(i.getAction() + " " + i.getStringExtra("url"));
        // An unsubscribe for the old URL and an update for the new one are both expected, in any
        // order.
        assertTrue(sent.toString(), sent.contains("unsubscribe " + NPR));
        assertTrue(sent.toString(), sent.contains("update_feed http://127.0.0.1/npr.xml"));
    }
}
