package com.valrebex;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrebex.feedly.FeedlyService;

import java.util.ArrayList;
import java.util.Map;

import app.feeds.FeedStore;

/**
 * Activity to assign feed to a category.
 *
 */
public class FeedPicker extends ListActivity {

	long categoryId;
	ArrayList<FeedInfo> feeds;
	Map<Long, CategoryInfo> categories;
	String categoryName;

	/**
	 * Populate feed list using multiple choice adapter
	 *
	 * @param feeds_ feeds
	 * @param categoriesById categories by id
	 */
	private void populateList(ArrayList<FeedInfo> feeds_, Map<Long, CategoryInfo> categoriesById) {

		// Adapter positions match the indexes of feeds_, which finish relies on when reading
		// checked rows.
		setListAdapter(new ArrayAdapter<FeedInfo>(this, android.R.layout.simple_list_item_multiple_choice, feeds_));
		final ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		int i = 0;
		for (FeedInfo fi : feeds_) {
			if (fi.categoryId == categoryId) {
				lv.setItemChecked(i, true);
			}
			i++;
		}
		feeds = feeds_;
	}

	/**
	 * Load and populate list
	 */
	private void loadFeeds() {
		final Context context = getApplicationContext();
		// Store reads run off the UI thread; results are applied on the UI thread.
		new Thread() {

			@Override
			public void run() {
				final ArrayList<FeedInfo> feeds_ = FeedStore.getFeeds(context, "title");
				Map<Long, CategoryInfo> categories_ = FeedStore.getCategoriesById(context, false);
				runOnUiThread(() -> applyResult(categories_, feeds_));
			}

			private void applyResult(Map<Long, CategoryInfo> categories_, ArrayList<FeedInfo> feeds_) {
				categories = categories_;
				CategoryInfo info = categories_.get(categoryId);
				// If the category is missing, the list is never populated and feeds stays null, so
				// finish saves nothing.
				if (info != null) {
					categoryName = info.name;
					setTitle("Feeds in " + info.name);
					populateList(feeds_, categories_);
				}
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to apply to this activity.
		setTheme(Settings.isDarkTheme(this) ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without an extra, UNCATEGORIZED_ID is used.
		categoryId = intent.getLongExtra("catId", CategoryInfo.UNCATEGORIZED_ID);
		loadFeeds();
	}

	@Override
	public void finish() {
		// Changes are saved only when the activity is closing, not on every pause, and before
		// super.finish, which hands the result to the caller.
		if (!isFinishing()) {
			SparseBooleanArray checked = getListView().getCheckedItemPositions();
			ArrayList<FeedInfo> feedList = feeds;
			final long selectedId = categoryId;
			boolean feedlyMode = Settings.isFeedlySync(this);
			if (feedList != null) {
				int i = 0;
				for (FeedInfo fi : feedList) {
					if (checked.get(i)) {
						// Checked feeds from other categories move here, and RESULT_OK is set only
						// when something changed.
						if (fi.categoryId != selectedId) {
							if (feedlyMode) {
								FeedlyService.updateFeed(this, fi.url, fi.title, CategoryInfo.UNCATEGORIZED_ID != selectedId ? categoryName : null);
							}
							fi.categoryId = selectedId;
							FeedStore.updateFeedRecord(fi, getApplicationContext());
							setResult(RESULT_OK);
						}
					} else {
						// Unchecked feeds that were in this category become uncategorized.
						if (fi.categoryId == selectedId) {
							if (feedlyMode) {
								FeedlyService.updateFeed(this, fi.url, fi.title, null);
							}
							fi.categoryId = CategoryInfo.UNCATEGORIZED_ID;
							FeedStore.updateFeedRecord(fi, getApplicationContext());
							setResult(RESULT_OK);
						}
					}
					i++;
				}
			}
		}
		super.finish();
	}
}
