/*
 * Lets the user reorder, sort, recolor and delete the feeds of one category, all feeds, or the
 * categories themselves, with the choice made from the launching intent and kept in mode. Rows are
 * loaded from the content provider on a worker thread into items and shown through FeedAdapter or
 * CategoryAdapter. The drag-and-drop list calls onDrop and onRemove, which edit items on the UI
 * thread. saveOrder then writes the new positions back on a chain of worker threads. The mode
 * picks the table, filter and sort column for each query, write and delete, and a change to one
 * preference key reloads the list.
 */
package com.valrebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrebex.dialogs.ColorPickerDialog;
import com.valrebex.feedly.FeedlyService;

import java.util.ArrayList;
import java.util.Collections;

import app.feeds.BitmapDrawables;
import app.feeds.FeedStore;
import app.feeds.TintColors;

/**
 * Receives drag, drop and remove callbacks from the TouchInterceptor set up in onCreate; each
 * callback indexes into items, so its positions must match what the adapter is showing.
 */
public class Organize extends Activity implements
	TouchInterceptor.DragListener, TouchInterceptor.DropListener, TouchInterceptor.RemoveListener {

	FeedAdapter adapter;
	ListView listView;	
	/**
	 * Rows in display order; loadFeeds replaces this field with a new list, loadCategories clears
	 * and refills it, and drops, removes and sorts edit it in place on the UI thread.
	 */
	ArrayList<ListItem> items = new ArrayList<ListItem>();
	
	/**
	 * 0 - organize feeds in category
	 * 1 - organize all feeds
	 * 2 - organize categories
	 */
	int mode;
	
	/**
	 * Static so the delete worker's finishDelete can dismiss the dialog that deleteAll showed.
	 */
	static ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is chosen before super.onCreate and setContentView so the inflated layout uses
		// it.
		setTheme(Settings.isDarkTheme(this) ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organize);

		TouchInterceptor listView = (TouchInterceptor) findViewById(android.R.id.list);
		listView.setDragListener(this);
		listView.setDropListener(this);
		listView.setRemoveListener(this);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnCreateContextMenuListener(this);
		this.listView = listView;
		
		FeedStore.getPrefs(this).registerOnSharedPreferenceChangeListener(preferenceListener);
		
		// The "org_cats" action selects category mode; otherwise a category_id extra of -2, the
		// default when it is absent, means all feeds, and any other id means the feeds of that
		// category.
		if ("org_cats".equals(getIntent().getAction())) {
			mode = 2;
			setTitle(R.string.organize_categories);
			loadCategories();
		} else {
			long catId = getIntent().getLongExtra("category_id", -2);
			String catTitle = getIntent().getStringExtra("category_name");
			if (catId != -2) {
				this.setTitle(catTitle);
				mode = 0;
				this.categoryId = catId;
			} else {
				this.setTitle(getString(R.string.organize_feeds));
				mode = 1;
			}
			
			// In mode 1 catId stays -2, but loadFeeds does not use it because the all-feeds query
			// has no selection.
			loadFeeds(catId);
		}
		
		// The tip is shown only on a fresh start, not when the activity is recreated with saved
		// state.
		if (savedInstanceState == null) {
			Toast.makeText(this, R.string.organize_tip, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Kept in a final field so the same instance can be unregistered in onDestroy.
	 */
	final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> onPreferenceChanged(prefs, key);
	
	private void onPreferenceChanged(SharedPreferences prefs, String key) {
		// Any change to this key reloads the current list from the provider; in mode 1 categoryId
		// is still 0, which the all-feeds query ignores.
		if ("list_modified_timestamp".equals(key)) {
			if (mode == 2)
				loadCategories();
			else
				loadFeeds(categoryId);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FeedStore.getPrefs(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	/**
	 * Columns read by loadFeeds; loadCategories uses its own projection with "tag" in place of
	 * "url".
	 */
	static final String[] projection = {
		"_id",
		"title",
		"url"
	};
	
	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only category rows respond to a tap, by opening the feed picker for that category.
			if (mode == 2) {
				ListItem item = items.get(position);
				startFeedPicker(Organize.this, item.id);
			}
		}
	};
	
	private void setItemColor(ListItem item, int color) {
		// Integer.toHexString keeps the alpha byte, so opaque red 0xFFFF0000 becomes "#ffff0000",
		// an #AARRGGBB string that Color.parseColor reads back in CategoryAdapter.
		String colorHex = "#" + Integer.toHexString(color);
		FeedStore.updateCategoryTag(getApplicationContext(), item.id, colorHex);
		item.color = colorHex;
		// The in-memory row is updated too, so the redraw shows the new tag without waiting for a
		// reload.
		adapter.notifyDataSetChanged();
		FeedStore.markListModified(getApplicationContext());
	}
	
	private void loadFeeds(long catId) {
		new Thread() {
			@Override
			public void run() {
				
				// Mode 1 drops the where clause and sorts by the global sortOrder; mode 0 filters
				// by categoryId and sorts by sortInCategory, the same columns that saveOrder
				// writes.
				boolean allFeeds = mode == 1;
				ArrayList<ListItem> fetchedItems = new ArrayList<ListItem>();
				ContentResolver resolver = getContentResolver();
				String where = allFeeds ? null : "categoryId=?";
				String[] selectionArgs = allFeeds ? null : new String[]{catId+""};
				String sort = allFeeds ? "sortOrder" : "sortInCategory";
				// try-with-resources closes the cursor even if reading a row throws.
				try(Cursor cursor = resolver.query(Provider.feedsUri, projection, where, selectionArgs, sort)) {
					int idCol = cursor.getColumnIndex("_id");
					int titleCol = cursor.getColumnIndex("title");
					int urlCol = cursor.getColumnIndex("url");
					
					if (cursor.moveToFirst()) do {
						ListItem item = new ListItem();
						item.title = cursor.getString(titleCol);
						item.id = cursor.getLong(idCol);
						item.url = cursor.getString(urlCol);
						
						fetchedItems.add(item);
					} while (cursor.moveToNext());
				}
				
				// The adapter and items are only touched on the UI thread, so the result is handed
				// back through runOnUiThread.
				runOnUiThread(() -> showItems(fetchedItems));
			}
			
			private void showItems(ArrayList<ListItem> fetchedItems) {
				// The field is swapped for the new list; the adapter reads items on every call, so
				// once an adapter exists a notify is enough.
				items = fetchedItems;
				if (adapter == null)
					listView.setAdapter(adapter = new FeedAdapter());
				else
					adapter.notifyDataSetChanged();
			}
		}.start();
	}

	/**
	 * Set only in mode 0; onPreferenceChanged passes it back to loadFeeds to reload the same
	 * category.
	 */
	long categoryId;
	
	/**
	 * Opens this activity in feed mode for one category, using the two extras that onCreate reads.
	 */
	static void startOrganize(Activity context, long catId, String title) {
		Intent i = new Intent(context, Organize.class);
		i.putExtra("category_id", catId);
		i.putExtra("category_name", title);
		context.startActivity(i);
	}
	
	static void startFeedPicker(Activity context, long catId) {
		Intent i = new Intent(context, FeedPicker.class);
		i.putExtra("catId", catId);
		// Request code 0; onActivityResult only passes the result on to the superclass.
		context.startActivityForResult(i, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.organizer_menu, menu);
		// The add-category item is shown only while categories are listed.
		menu.findItem(R.id.add_category).setVisible(mode == 2);
		return true;
	}
	
	private void deleteAll() {
		// A snapshot is taken so the worker iterates a list that the UI thread cannot change
		// underneath it.
		final ArrayList<ListItem> itemsToDelete = new ArrayList<ListItem>(items);
		progressDialog = ProgressDialog.show(Organize.this, null, getString(R.string.deleting));
		final Context context = getApplicationContext();
		
		new Thread() {
			@Override
			public void run() {
				if (mode == 2) {
					for (ListItem item : itemsToDelete) {
						// Categories are deleted with their feeds. Feeds are deleted with
						// their stored data, and rows without a URL are skipped.
						FeedStore.deleteCategory(item.id, true/*removeFeeds*/, context);
					}
				} else if (mode == 1 || mode == 0) {
					for (ListItem item : itemsToDelete) {
						if (item.url != null) {
							FeedStore.deleteFeed(context, item.url);
							FeedStore.removeFeedData(context, item.url);
						}
					}
				}
				
				runOnUiThread(() -> finishDelete(context));
			}

			private void finishDelete(final Context context) {
				// Runs on the UI thread after every delete call has returned; the list is emptied
				// locally instead of being reloaded.
				progressDialog.dismiss();
				FeedStore.markListModified(context);
				if (items != null) items.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// 0 means no dialog; ids 9 and 10 are built by DialogFactory, and 100 is built here.
		int dialogId = 0;
		
		switch (item.getItemId()) {
		
		case R.id.add_category:
			dialogId = 9;
			break;
			
		case R.id.delete_all:
			dialogId = 100;
			break;

		case R.id.sort_feeds:
			sortByTitle();
			break;
		}
		
		if (dialogId != 0) showDialog(dialogId);
		// Returns true for any item, including ids the switch does not handle.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Confirmation for delete all; the message depends on whether categories or feeds are
		// listed, and only the yes button starts deleteAll.
		if (id == 100) {
			return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.delete_all)
			.setMessage(mode == 2 ? R.string.confirm_delete_all_categories : R.string.confirm_delete_all_feeds)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteAll();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.create();
		}
		
		// Every other id, such as 9 and 10, is delegated together with the current theme flag.
		return DialogFactory.createDialog(this, id, Settings.isDarkTheme(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * getCount and getView read the outer items field on every call, so the adapter follows
	 * whichever list that field holds; getItemId returns the position itself.
	 */
	class FeedAdapter extends BaseAdapter {
		@Override public Object getItem(int pos) { return null; }
		@Override public long getItemId(int pos) { return pos; }
		@Override public int getCount() { return items.size(); }
		
		@Override 
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so every field of the row is rewritten below, not only when it is
			// first inflated.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(Organize.this);
				view = inflater.inflate(R.layout.organize_item, parent, false);
			}
			{
				TextView text = (TextView) view.findViewById(R.id.item_text);
				ListItem item = items.get(position);
				text.setText(item.title);

				ImageView favicon = (ImageView) view.findViewById(R.id.favicon);
				// The favicon is looked up by the feed URL and scaled to 24 for the row.
				Bitmap bmp = FaviconCache.getCachedIcon(Organize.this, item.url);
				favicon.setImageDrawable(BitmapDrawables.createScaledDrawable(view.getContext(), bmp, 24.0F));
				
				TintColors.applyDefaultTint((ImageView) view.findViewById(R.id.drag_handle));
			}
			return view;
		}
	}
	
	/**
	 * It is a subclass so that the adapter field, typed FeedAdapter, can hold it in category mode.
	 */
	class CategoryAdapter extends FeedAdapter {
		@Override 
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(Organize.this);
				view = inflater.inflate(R.layout.organize_category_item, parent, false);
			}
			{
				TextView text = (TextView) view.findViewById(R.id.item_text);
				ListItem item = items.get(position);
				text.setText(item.title);

				ImageView tag = (ImageView) view.findViewById(R.id.sidebar);
				int color;
				// A null or malformed tag falls back to 0, a fully transparent tint.
				try {
					color = Color.parseColor(item.color);
				} catch (Exception e) {
					color = 0;
				}
				tag.setImageTintList(ColorStateList.valueOf(color));
				
				TintColors.applyDefaultTint((ImageView) view.findViewById(R.id.drag_handle));
			}
			return view;
		}
	}
	
	/**
	 * One row of either list: feeds fill url, categories fill color, and both use title and id.
	 */
	static class ListItem implements Comparable<ListItem> {
		String title;
		String url;
		String color;
		long id;
		
		@Override
		public int compareTo(ListItem other) {
			// Matching is case-insensitive. Items with a null title sort first, equal to each other.
			if (title != null) {
				// A non-null title sorts after a null one.
				return other.title != null ? title.compareToIgnoreCase(other.title) : 1;
			}
			return other.title != null ? -1 : 0;
		}
	}

	@Override
	public void onRemove(int position) {
		// The row is taken out before saveOrder copies the list, so the remaining rows are
		// renumbered from 1 without a gap.
		ListItem removed = items.remove(position);
		adapter.notifyDataSetChanged();
		saveOrder();
		
		// Categories, and any row without a URL, go through deleteCategory with their feeds on the
		// calling thread. Other feed rows are deleted with their data on a worker, which also
		// unsubscribes from Feedly when Feedly sync is on.
		if (mode == 2 || removed == null || removed.url == null) {
			FeedStore.deleteCategory(removed.id, true, getApplicationContext());
		} else {
			new Thread() {
				@Override
				public void run() {
					Context context = getApplicationContext();
					FeedStore.deleteFeed(context, removed.url);
					FeedStore.removeFeedData(context, removed.url);
					if (Settings.isFeedlySync(context)) {
						FeedlyService.unsubscribe(context, removed.url);
					}
				}
			}.start();
		}
	}

	@Override
	public void onDrop(int from, int to) {
		Log.d("Organize", "drop from="+from+", to="+to);
		// Worked moves in a four-row list: dropping index 3 at 1 removes it and reinserts it at 2,
		// and dropping it at 0 puts it at 0. Dropping index 1 at 3 removes it, shifts the later
		// rows up, and reinserts it at 3, the end.
		if (from > to) {
			items.add(to != 0 ? to+1 : 0, items.remove(from));
		} else if (from < to) {
			items.add(to, items.remove(from));
		} else {
			// Equal positions change nothing, so there is no redraw or save.
			return;
		}
		
		adapter.notifyDataSetChanged();
		saveOrder();
	}

	/**
	 * The list changes only on drop, not while an item is being dragged.
	 */
	@Override
	public void onDrag(int from, int to) {
	}

	/**
	 * The delete of the category at this position was confirmed (dialog 10): the row goes and the
	 * category is deleted through the same path as a fling.
	 */
	void removeItem(int position) {
		onRemove(position);
	}
	
	/**
	 * Reads the id, title and tag of every category, sorted by sortOrder, on a worker thread.
	 */
	void loadCategories() {
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ListItem> fetchedItems = new ArrayList<ListItem>();
				ContentResolver resolver = getContentResolver();
				String[] projection = new String[] { "_id", "title", "tag" };
				Cursor cursor = resolver.query(Provider.categoriesUri, projection, null, null, "sortOrder");
				{
					int idCol = cursor.getColumnIndex("_id");
					int titleCol = cursor.getColumnIndex("title");
					int tagCol = cursor.getColumnIndex("tag");
					
					if (cursor.moveToFirst()) do {
						ListItem item = new ListItem();
						item.title = cursor.getString(titleCol);
						item.id = cursor.getLong(idCol);
						item.color = cursor.getString(tagCol);
						
						fetchedItems.add(item);
					} while(cursor.moveToNext());
				}
				cursor.close();
				
				runOnUiThread(() -> showItems(fetchedItems));
			}
			
			private void showItems(final ArrayList<ListItem> fetchedItems) {
				// Fills the existing list in place rather than swapping the field.
				items.clear();
				items.addAll(fetchedItems);
				if (adapter == null) {
					listView.setAdapter(adapter = new CategoryAdapter());
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		}.start();
	}
	
	private void saveOrder() {
		// The copy fixes the order at the moment of the call, so later UI edits to items do not
		// affect this write.
		final ArrayList<ListItem> itemsCopy = new ArrayList<ListItem>(items);
		final ContentResolver resolver = getContentResolver();
		final Context context = getApplicationContext();
		// Each save waits for the one before it, so rapid moves are written in the order they
		// happened.
		final Thread previousSave = lastSave;
		lastSave = new Thread() {
			@Override
			public void run() {
				// The order of an earlier move is written first, so the newest order is written last.
				if (previousSave != null) try { previousSave.join(); } catch (InterruptedException e) { }
				// One ContentValues is reused; each put replaces the value under the same key
				// before the next update.
				ContentValues values = new ContentValues();
				
				if (mode == 2) {
					// Positions start at 1, so three categories get sortOrder 1, 2 and 3 in list
					// order.
					int order = 1;
					for (ListItem item : itemsCopy) {
						Uri uri = ContentUris.withAppendedId(Provider.categoriesUri, item.id);
						values.put("sortOrder", order++);
						resolver.update(uri, values, null, null);
					}
				} else {
					boolean all = mode == 1;
					int order = 1;
					for (ListItem item : itemsCopy) {
						Uri uri = ContentUris.withAppendedId(Provider.feedsUri, item.id);
						// Writes the column that loadFeeds sorts by in this mode.
						values.put(all ? "sortOrder" : "sortInCategory", order++);
						resolver.update(uri, values, null, null);
					}
				}
				
				FeedStore.markListModified(context);
			}
		};
		lastSave.start();
	}

	/** The thread of the last saveOrder, which the next one waits for. */
	Thread lastSave;
	
	private void sortByTitle() {
		// Sorts with ListItem.compareTo, then saves the sorted order in the same way as a manual
		// move.
		Collections.sort(items);
		adapter.notifyDataSetChanged();
		saveOrder();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Only category rows get menu entries; in the feed modes nothing is added.
		if (mode == 2) {
			final ListItem item = items.get(info.position);
			
			getMenuInflater().inflate(R.menu.category_context, menu);
			menu.setHeaderTitle(item.title);
			// Marking a category as read is hidden on this screen.
			menu.findItem(R.id.category_read).setVisible(false);
			// The uncategorized category cannot be deleted from this menu.
			if (item.id == CategoryInfo.UNCATEGORIZED_ID) {
				menu.findItem(R.id.category_delete).setEnabled(false);
			}
		}
	}

	/**
	 * The chosen row is stored because showDialog(10) receives only an id, so it must be set
	 * before that call.
	 */
	ListItem selectedItem;
	int selectedPosition;
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		final ListItem item = items.get(info.position);
		selectedItem = item;
		selectedPosition = info.position;
		
		switch(menuItem.getItemId()) {
		
		case R.id.category_assign_feeds:
			Organize.startFeedPicker(this, item.id);
			break;
			
		case R.id.category_edit:
			DialogFactory.createEditCategoryDialog(this, selectedItem.title, selectedItem).show();
			break;
			
		case R.id.category_delete:
			showDialog(10);
			break;
			
		case R.id.category_organize_feeds:
			Organize.startOrganize(this, item.id, item.title);
			break;
			
		case R.id.category_pick_color:
			int color;
			try {
				color = Color.parseColor(item.color);
			} catch (Exception e) {
				color = 0;
			}
			// The picker opens on the current tag color, or 0 when the tag cannot be parsed, and
			// saves the picked color through setItemColor.
			new ColorPickerDialog(this, c -> setItemColor(item, c), color).show();
			break;
		}
		
		return true;
	}
}
