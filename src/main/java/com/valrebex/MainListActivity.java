/*
 * Shows the main list and keeps it current. reloadList reads the categories, feeds and counts on a
 * worker thread and hands them to the UI thread. showRows then flattens them into listItems
 * according to the current Settings; RowAdapter draws those rows, and the click, context-menu and
 * dialog code index them by position. Reloads come from onResume, from the preference listener and
 * content observer (only while MainApp reports the list as resumed), from the options toggles, and
 * after marking read or refreshing. Mark-read and delete run off the UI thread, and a long press
 * sets selectedPosition for the dialogs.
 */
package com.valrebex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import com.valrebex.dialogs.ColorPickerDialog;
import com.valrebex.feedly.FeedlyService;
import com.valrebex.updates.UpdateWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.feeds.BitmapDrawables;
import app.feeds.FeedStore;
import app.feeds.Size;
import app.feeds.TextColors;
import app.feeds.TintColors;

import dialogs.EditFeedDialog;

import feed.store.FeedItemStore;

/**
 * The launcher and main list: "All items", "Starred", the categories (with their colour tag,
 * expandable) and the feeds with their unread counts. It opens the readers, the organizers,
 * settings, backup and search, and owns the category dialogs of DialogFactory. On the first run it
 * hands over to SetupActivity before anything touches the database.
 */
public class MainListActivity extends Activity {

	/**
	 * The rows as shown: CategoryInfo for All items and the categories, FeedInfo for Starred and
	 * the feeds. DialogFactory reads the row at selectedPosition (the last long-pressed one).
	 */
	ArrayList<Typed> listItems = new ArrayList<Typed>();
	/**
	 * Set in onContextItemSelected before showDialog, so DialogFactory sees the row that was just
	 * long-pressed; it indexes listItems as the list stood at that moment.
	 */
	int selectedPosition;

	ListView listView;
	RowAdapter adapter;
	/**
	 * The theme this instance was created with; onResume compares it with Settings to decide on
	 * recreate, and the rows and dialogs pick their colours from it.
	 */
	boolean darkTheme;

	/** Loaded by reloadList, on the UI thread only once the load is done. */
	ArrayList<CategoryInfo> categories;
	ArrayList<FeedInfo> allFeeds;
	/**
	 * Maps feed id to unread count. It starts empty, so countUnread gives 0 before the first load,
	 * and a feed missing from the map also counts 0.
	 */
	Map<Long, Integer> unreadCounts = new HashMap<Long, Integer>();
	/**
	 * The count shown on the Starred row, taken from countStarredArticles rather than from
	 * unreadCounts.
	 */
	int starredCount;

	/** The Starred row: its URL is the reader's "starred:" data string. */
	final FeedInfo starredRow = new FeedInfo(0, "starred:", null, CategoryInfo.UNCATEGORIZED_ID);
	/**
	 * Filled at run time: onCreate sets its id and name, and showRows sets its colour and attaches
	 * allFeeds, so its unread sum covers every feed.
	 */
	final CategoryInfo allItemsRow = new CategoryInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		darkTheme = Settings.isDarkTheme(this);
		// setTheme must run before super.onCreate and setContentView, or the window and views
		// would not take the theme.
		setTheme(darkTheme ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
		super.onCreate(savedInstanceState);

		// Setup decides whether the database is seeded with the default feeds, so it must come
		// before the first query. It opens this list again when the user has chosen.
		if (Settings.isIntroPending(this)) {
			startActivity(new Intent(this, SetupActivity.class));
			finish();
			// Returning here skips the layout, the listeners and every query.
			return;
		}

		setContentView(R.layout.main_list_activity);
		// Typing on the list starts a feed search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		starredRow.title = getString(R.string.starred_items);
		allItemsRow.id = CategoryInfo.ALL_ITEMS_ID;
		allItemsRow.name = getString(R.string.all_items);

		listView = (ListView) findViewById(android.R.id.list);
		// listItems drives the adapter, so it only changes on the UI thread, followed by
		// notifyDataSetChanged.
		listView.setAdapter(adapter = new RowAdapter());
		// position indexes listItems directly because the list adds no header rows.
		listView.setOnItemClickListener((parent, view, position, id) -> openItem(listItems.get(position)));
		// Registering the activity lets onCreateContextMenu below fill the long-press menu for
		// each row.
		listView.setOnCreateContextMenuListener(this);

		FeedStore.getPrefs(this).registerOnSharedPreferenceChangeListener(preferenceListener);
		// EditFeedDialog and the feed loads change feed rows without touching the list timestamp.
		getContentResolver().registerContentObserver(Provider.feedsUri, true, feedsObserver);
	}

	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly, and onDestroy needs
	 * the same instance to unregister it.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> {
		// Changes made while the list is hidden are picked up by the reload in onResume.
		if ("list_modified_timestamp".equals(key) && MainApp.isMainListResumed()) {
			reloadList(true);
		}
	};

	/**
	 * The handler on the main looper makes onChange run on the UI thread, where the resumed flag
	 * is read.
	 */
	final ContentObserver feedsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			if (MainApp.isMainListResumed()) {
				reloadList(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registrations in onCreate; without this, the preferences and the resolver
		// would keep calling reloadList on a destroyed activity.
		FeedStore.getPrefs(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		getContentResolver().unregisterContentObserver(feedsObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guards the hand-over in onCreate: a finishing list must not mark articles seen or query
		// the database.
		if (isFinishing()) {
			return;
		}
		// A theme chosen in Settings applies when the list shows again.
		if (darkTheme != Settings.isDarkTheme(this)) {
			// recreate runs onCreate again with the new theme, and the new instance's onResume
			// does the reload.
			recreate();
			return;
		}
		// Sets the flag that the listener and observer check; onPause clears it, so only a visible
		// list reloads on a change.
		MainApp.resumeMainList();
		// What is on screen now counts as seen, so the next update notifies only newer articles.
		FeedStore.markLatestArticleSeen(this);
		// A full reload, since categories or feeds may have changed while another screen was
		// showing.
		reloadList(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainApp.pauseMainList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// "from_notification" brings the running list to the front (singleTop); onResume reloads it.
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent from now on.
		setIntent(intent);
	}

	/**
	 * Loads the list on a worker thread and shows it on the UI thread; callable from any thread.
	 *
	 * @param reloadFeeds
	 *          true re-reads the categories, feeds and expand states; false only the unread counts
	 */
	public void reloadList(final boolean reloadFeeds) {
		final Context context = getApplicationContext();
		// Each call starts its own thread, and results are applied in the order the threads
		// finish.
		new Thread() {
			@Override
			public void run() {
				// Takes the last loaded lists as a snapshot. With reloadFeeds false they are
				// reused and only the counts are read again, but a null cats forces a full load,
				// so reloadList(false) before the first load still reads everything.
				ArrayList<CategoryInfo> cats = categories;
				ArrayList<FeedInfo> feeds = allFeeds;
				if (reloadFeeds || cats == null) {
					// The same order as UpdateWorker: categories by sortOrder, their feeds by
					// sortInCategory; the flat list by sortOrder.
					cats = FeedStore.getCategories(context, "sortOrder, title");
					for (CategoryInfo cat : cats) {
						// One query per category, passing the id as a string argument.
						cat.feeds = FeedStore.queryFeeds(context, "sortInCategory, title", cat.id + "");
					}
					// Sets cat.expanded from the stored states before showRows reads it.
					FeedStore.loadCategoryStates(cats, context);
					feeds = FeedStore.getFeeds(context, "sortOrder, title");
				}
				final ArrayList<CategoryInfo> loadedCats = cats;
				final ArrayList<FeedInfo> loadedFeeds = feeds;
				final Map<Long, Integer> counts = FeedStore.getUnreadCounts(context);
				final int starred = FeedStore.countStarredArticles(context);

				// All four fields are assigned together on the UI thread, so showRows and getView
				// never pair a new feed list with old counts.
				runOnUiThread(() -> {
					categories = loadedCats;
					allFeeds = loadedFeeds;
					unreadCounts = counts;
					starredCount = starred;
					showRows();
				});
			}
		}.start();
	}

	/**
	 * Builds the rows from what reloadList loaded. With categories shown, each category is
	 * followed by its feeds when expanded; with categories hidden, the feeds come in category order
	 * (group by category) or in the flat order.
	 */
	void showRows() {
		// Rebuilt from scratch each time, so a hidden All items row or a collapsed category simply
		// leaves out its rows.
		listItems.clear();
		if (!Settings.isHideAllItems(this)) {
			allItemsRow.tag = Settings.getAllItemsColor(this);
			allItemsRow.feeds = allFeeds;
			listItems.add(allItemsRow);
		}
		// Starred is always present; All items comes before it when shown.
		listItems.add(starredRow);
		if (!Settings.isHideCategories(this)) {
			for (CategoryInfo cat : categories) {
				listItems.add(cat);
				if (cat.expanded) {
					listItems.addAll(cat.feeds);
				}
			}
		} else if (Settings.isGroupByCategory(this)) {
			for (CategoryInfo cat : categories) {
				listItems.addAll(cat.feeds);
			}
		} else {
			listItems.addAll(allFeeds);
		}
		// Makes the ListView call getView again for the visible rows.
		adapter.notifyDataSetChanged();
	}

	int countUnread(Typed item) {
		// Checked before instanceof FeedInfo, because starredRow is a FeedInfo whose id 0 would
		// otherwise be looked up in unreadCounts.
		if (item == starredRow) {
			return starredCount;
		}
		if (item instanceof FeedInfo) {
			Integer count = unreadCounts.get(((FeedInfo) item).id);
			return count != null ? count : 0;
		}
		// A category's count is the sum over its feeds, whether it is expanded or not; for All
		// items that is every feed. Example: feeds with 3 and 5 unread give 8, and a feed absent
		// from the map adds 0.
		int sum = 0;
		for (FeedInfo feed : ((CategoryInfo) item).feeds) {
			sum += countUnread(feed);
		}
		return sum;
	}

	void toggleExpanded(CategoryInfo cat) {
		cat.expanded = !cat.expanded;
		// Saves the expand state of every category, along with the list's current size, so later
		// loads restore it; the rows are then rebuilt without a database read.
		FeedStore.saveCategoryStates(categories, new Size(listView.getWidth(), listView.getHeight()), this);
		showRows();
	}

	/**
	 * A feed (or Starred) opens with its URL as data; a category or All items with its feeds in
	 * the "category" extra.
	 */
	void openItem(Typed item) {
		// The reader class is chosen on each click, so a change to the setting applies to the next
		// open.
		Intent intent = new Intent(this, Settings.isReadInFullscreen(this)
				? FullscreenReaderActivity.class : ScrollListReaderActivity.class);
		if (item instanceof FeedInfo) {
			// Starred's "starred:" and a feed's URL both travel as the data URI, so the reader
			// tells them apart by the string.
			intent.setData(Uri.parse(((FeedInfo) item).url));
		} else {
			// All items passes allItemsRow with allFeeds attached; an ordinary category passes its
			// own feeds.
			intent.putExtra("category", (CategoryInfo) item);
		}
		startActivity(intent);
	}

	class RowAdapter extends BaseAdapter {
		@Override public int getCount() { return listItems.size(); }
		@Override public Object getItem(int position) { return listItems.get(position); }
		/**
		 * The row position doubles as the id, so ids change whenever the rows are rebuilt.
		 */
		@Override public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Row views are recycled, so every field below is set on each call and a reused row
			// keeps nothing from its previous item.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.main_list_item, parent, false);
			}
			Typed item = listItems.get(position);
			TextView title = (TextView) view.findViewById(R.id.item_text);
			TextView count = (TextView) view.findViewById(R.id.unread_count);
			ImageView sidebar = (ImageView) view.findViewById(R.id.sidebar);
			ImageView favicon = (ImageView) view.findViewById(R.id.favicon);
			ImageView expander = (ImageView) view.findViewById(R.id.expander);

			int unread = countUnread(item);
			title.setText(item.toString());
			// Zero shows an empty count rather than "0".
			count.setText(unread > 0 ? Integer.toString(unread) : "");
			// Rows with nothing unread are muted.
			TextColors.applyTextColors(darkTheme, unread == 0, title, count);

			if (item instanceof CategoryInfo) {
				final CategoryInfo cat = (CategoryInfo) item;
				sidebar.setVisibility(View.VISIBLE);
				sidebar.setImageTintList(ColorStateList.valueOf(parseColor(cat.tag)));
				favicon.setVisibility(View.GONE);
				// All items has no feed rows of its own to expand.
				expander.setVisibility(cat.isAllItems() ? View.GONE : View.VISIBLE);
				expander.setImageResource(cat.expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
				// A new listener on each bind, since a recycled expander would otherwise toggle
				// the category it was first bound to.
				expander.setOnClickListener(v -> toggleExpanded(cat));
				TintColors.applyDefaultTint(expander);
			} else {
				// The hidden bar indents the feeds under their category.
				sidebar.setVisibility(View.INVISIBLE);
				favicon.setVisibility(View.VISIBLE);
				// Starred has no feed URL to look up an icon for, so it gets the star drawable.
				if (item == starredRow) {
					favicon.setImageResource(R.drawable.ic_star_filled);
				} else {
					favicon.setImageDrawable(BitmapDrawables.createScaledDrawable(MainListActivity.this,
							FaviconCache.getCachedIcon(MainListActivity.this, ((FeedInfo) item).url), 24.0F));
				}
				expander.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/** A missing or unparsable tag gives 0, a transparent bar (as in Organize). */
	static int parseColor(String tag) {
		try {
			return Color.parseColor(tag);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_list_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Read once, for both the checkmark and the visibility of the grouping option.
		boolean hideCategories = Settings.isHideCategories(this);
		menu.findItem(R.id.hide_categories).setChecked(hideCategories);
		menu.findItem(R.id.hide_all_items).setChecked(Settings.isHideAllItems(this));
		// Grouping only orders the feeds when no category rows group them.
		menu.findItem(R.id.group_by_category).setChecked(Settings.isGroupByCategory(this))
				.setVisible(hideCategories);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh_all:
			refreshAll();
			break;
		case R.id.add_feed:
			// Adding a feed goes through the search UI, the same one that typing on the list
			// opens.
			onSearchRequested();
			break;
		case R.id.organize_feeds:
			startActivity(new Intent(this, Organize.class));
			break;
		case R.id.organize_categories:
			startActivity(new Intent(this, Organize.class).setAction("org_cats"));
			break;
		case R.id.add_category:
			// A new dialog each time, so the name field starts empty.
			removeDialog(9);
			showDialog(9);
			break;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			break;
		case R.id.backup_restore:
			startActivity(new Intent(this, BackupRestoreActivity.class));
			break;
		case R.id.about:
			showDialog(5);
			break;
		case R.id.clear_search_history:
			showDialog(4);
			break;
		case R.id.group_by_category:
			// item.isChecked still holds the old state here, so its negation is the new setting.
			Settings.setGroupByCategory(this, !item.isChecked());
			// false is enough, because showRows rebuilds the rows under the new setting from the
			// lists already loaded.
			reloadList(false);
			// Re-runs onPrepareOptionsMenu so the checkmarks and the grouping option's visibility
			// follow the new setting.
			invalidateOptionsMenu();
			break;
		case R.id.hide_categories:
			Settings.setHideCategories(this, !item.isChecked());
			reloadList(false);
			invalidateOptionsMenu();
			break;
		case R.id.hide_all_items:
			Settings.setHideAllItems(this, !item.isChecked());
			reloadList(false);
			invalidateOptionsMenu();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** Updates every feed now; the counts are reloaded when the update has finished. */
	void refreshAll() {
		final LiveData<WorkInfo> update = UpdateWorker.enqueueSingleUpdate(this);
		update.observeForever(new Observer<WorkInfo>() {
			@Override
			public void onChanged(WorkInfo info) {
				// isFinished is true for succeeded, failed and cancelled work, so the counts
				// reload even when the update fails.
				if (info != null && info.getState().isFinished()) {
					// Without this, observeForever would keep the observer, and through it this
					// activity, attached after the work ends.
					update.removeObserver(this);
					reloadList(false);
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Runs once per id until removeDialog, so later showDialog calls reuse a dialog that was
		// already built.
		return DialogFactory.createDialog(this, id, darkTheme);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The menu position maps straight into listItems, the same index onContextItemSelected
		// reads later.
		Typed item = listItems.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (item instanceof CategoryInfo) {
			CategoryInfo cat = (CategoryInfo) item;
			getMenuInflater().inflate(R.menu.category_context, menu);
			menu.setHeaderTitle(cat.name);
			// All items is no stored category: it can be marked read and given a colour.
			menu.findItem(R.id.category_assign_feeds).setVisible(!cat.isAllItems());
			menu.findItem(R.id.category_edit).setVisible(!cat.isAllItems());
			// Uncategorized stays visible in the menu but cannot be deleted.
			menu.findItem(R.id.category_delete).setVisible(!cat.isAllItems()).setEnabled(!cat.isUncategorized());
			menu.findItem(R.id.category_organize_feeds).setVisible(!cat.isAllItems());
		} else if (item != starredRow) {
			getMenuInflater().inflate(R.menu.feed_context, menu);
			menu.setHeaderTitle(item.toString());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Stored before the switch so that dialog 10, built by DialogFactory, sees the
		// long-pressed row.
		selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position;
		Typed item = listItems.get(selectedPosition);
		// Only one of cat and feed is non-null, and each case uses the one its menu offered.
		CategoryInfo cat = item instanceof CategoryInfo ? (CategoryInfo) item : null;
		FeedInfo feed = item instanceof FeedInfo ? (FeedInfo) item : null;

		switch (menuItem.getItemId()) {
		case R.id.category_read:
			markRead(cat, null);
			break;
		case R.id.category_assign_feeds:
			Organize.startFeedPicker(this, cat.id);
			break;
		case R.id.category_edit:
			DialogFactory.createEditCategoryDialog(this, cat.name, cat).show();
			break;
		case R.id.category_delete:
			showDialog(10);
			break;
		case R.id.category_organize_feeds:
			Organize.startOrganize(this, cat.id, cat.name);
			break;
		case R.id.category_pick_color:
			// The picker starts from the current colour, which is 0 when the tag is missing or
			// cannot be parsed.
			new ColorPickerDialog(this, c -> setCategoryColor(cat, c), parseColor(cat.tag)).show();
			break;
		case R.id.feed_read:
			markRead(null, feed);
			break;
		case R.id.feed_edit:
			EditFeedDialog.newInstance(darkTheme, feed).show(getFragmentManager(), "dialog");
			break;
		case R.id.feed_delete:
			deleteFeed(feed);
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	private void setCategoryColor(CategoryInfo cat, int color) {
		// Stored as hex, e.g. 0xFF336699 becomes "#ff336699", as Organize does.
		String colorHex = "#" + Integer.toHexString(color);
		cat.tag = colorHex;
		// All items is not a stored category, so its colour lives in Settings; a real category's
		// tag goes to FeedStore, and markListModified records the change to the list.
		if (cat.isAllItems()) {
			Settings.setAllItemsColor(this, colorHex);
		} else {
			FeedStore.updateCategoryTag(getApplicationContext(), cat.id, colorHex);
			FeedStore.markListModified(getApplicationContext());
		}
		// The row redraws from the new tag at once, without waiting for a reload.
		adapter.notifyDataSetChanged();
	}

	/** Marks a category's (or all) articles or one feed's articles read, on Feedly too when synced. */
	private void markRead(final CategoryInfo cat, final FeedInfo feed) {
		final Context context = getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				// The database and network work stays on this thread, off the UI thread.
				FeedItemStore store = new FeedItemStore(context);
				if (feed != null) {
					store.markFeedRead(feed);
				} else {
					store.markCategoryRead(cat);
				}
				if (Settings.isFeedlySync(context)) {
					if (feed != null) {
						FeedlyService.markFeedsRead(context, feed.id);
					} else if (cat.isAllItems()) {
						FeedlyService.markFeedsRead(context);
					} else {
						long[] ids = new long[cat.feeds.size()];
						for (int i = 0; i < ids.length; i++) {
							ids[i] = cat.feeds.get(i).id;
						}
						FeedlyService.markFeedsRead(context, ids);
					}
				}
				// Only counts change, so reloadList(false) is enough; it posts its result to the
				// UI thread itself.
				reloadList(false);
			}
		}.start();
	}

	private void deleteFeed(final FeedInfo feed) {
		final Context context = getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				// The feed row is deleted first, then its data by URL, then the list is marked
				// modified. No reloadList is called here, so the list updates through the change
				// listeners while resumed, or else in the next onResume.
				FeedStore.deleteFeed(context, feed.url);
				FeedStore.removeFeedData(context, feed.url);
				FeedStore.markListModified(context);
			}
		}.start();
	}
}
