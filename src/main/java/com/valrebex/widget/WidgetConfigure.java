/*
 * Lets the user choose which feeds an app widget shows and whether it rotates between them. The
 * widget id comes from the launch extras, or from the data URI host when that host parses. Feeds
 * and the widget's saved selection are loaded on a separate thread and posted to the main thread,
 * which builds a list of checkable rows. The list clicks, the select-all menu item and the buttons
 * all read and change selectedFeeds, which is carried across recreation in the saved state. Saving
 * sorts the selection by title, stores it with the rotation setting, schedules or cancels
 * rotation, refreshes the widget on a background executor and returns RESULT_OK with the widget
 * id.
 */
package com.valrebex.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valrebex.FaviconCache;
import com.valrebex.FeedInfo;
import com.valrebex.R;
import com.valrebex.Settings;

import androidx.core.content.ContextCompat;

import app.feeds.BitmapDrawables;
import app.feeds.FeedStore;
import app.feeds.TintColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WidgetConfigure extends Activity {
    
	/**
	 * Null until loading finishes; onPrepareOptionsMenu and toggleSelectAll check for that.
	 */
	List<FeedInfo> feeds;
	
	/** For persistence */
	HashSet<FeedInfo> selectedFeeds;
	/**
	 * With no extras and no data URI the id stays invalid and the activity finishes.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Created on the main looper in onCreate. The loader thread posts its result through it, so
	 * fields and views change only on the main thread.
	 */
	Handler handler;
	/**
	 * Runs the widget refresh from saveConfiguration off the main thread; it is shut down in
	 * onDestroy.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();


	/**
	 * True when every feed is selected. It picks the menu icon and decides whether toggleSelectAll
	 * selects or clears.
	 */
	boolean allChecked = false;
	/**
	 * Follows the rotate checkbox and is read by saveConfiguration.
	 */
	boolean rotateEnabled = false;

	CheckBox rotateCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	final boolean darkTheme = Settings.isDarkTheme(this);
    	setTheme(darkTheme ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);

        super.onCreate(savedInstanceState);
        
        // Set first, so leaving without saving reports cancellation to the widget host.
        setResult(RESULT_CANCELED);
        
        setContentView(R.layout.widget_configure);
        setTitle(R.string.choose_feed);
        
        findViewById(R.id.bottom_panel).setBackgroundColor(
				getColor(darkTheme
						? android.R.color.background_dark
						: android.R.color.background_light));
		
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // When the data URI host parses as an int, it overrides the id from the extras; a host of
        // 42 gives widgetId 42. A non-numeric host keeps the extras value.
        if (intent.getData() != null) {
            try {
                widgetId = Integer.parseInt(intent.getData().getHost());
            } catch (RuntimeException e) {
            }
        }
        
        // finish() does not end onCreate, so the rest of onCreate still runs with this id.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

		rotateCheckBox = findViewById(R.id.widget_rotate_checkbox);
		rotateCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onRotateChanged(compoundButton, isChecked));

		// The listener is attached before the stored value is applied, so rotateEnabled follows
		// any change this makes.
		rotateCheckBox.setChecked(WidgetProvider.isAutoRotate(getApplicationContext(), widgetId));
		Log.d("WidgetConfigure", "Configure widgetId=" + widgetId);

        handler = new Handler(Looper.getMainLooper());
        
        // On recreation, onRestoreInstanceState either restores the lists or starts loading when
        // they were not saved yet.
        if (savedInstanceState == null) {
        	// Load data from background
        	loadFeeds();
        }
    }
    
    private void onRotateChanged(CompoundButton compoundButton, boolean isChecked) {
		rotateEnabled = isChecked;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The single item has id 0, which onOptionsItemSelected matches; onPrepareOptionsMenu
    	// reaches it as the first item.
    	menu.add(0, 0, 0, "Select All");
		MenuItem menuItem = menu.getItem(0);
		Drawable drawable = getDrawable(R.drawable.ic_checkbox);
		drawable.setTintList(TintColors.getTintList(Settings.isDarkTheme(this)));
		menuItem.setIcon(drawable);

		menuItem.setTitle("All");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
        case 0:
            toggleSelectAll();
            // Rebuilds the menu so that onPrepareOptionsMenu picks the icon for the new allChecked
            // value.
            invalidateOptionsMenu();
        	
        	return true; 

        default:
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// if all are checked - change the icon
    	MenuItem menuItem = menu.getItem(0);
		// This only sets allChecked to true; it is set to false in updateButtons and
		// toggleSelectAll.
		if (feeds != null && selectedFeeds.size() == feeds.size()) {
			allChecked = true;
		}

		Drawable drawable = ContextCompat.getDrawable(this,
				allChecked ? R.drawable.ic_checkbox_checked
						: R.drawable.ic_checkbox);
		drawable.setTintList(TintColors.getTintList(Settings.isDarkTheme(this)));
		menuItem.setIcon(drawable);

    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Read even when the bundle holds no feeds, in which case it defaults to false.
    	allChecked = savedInstanceState.getBoolean("allChecked");

    	// Feeds were not loaded yet when the state was saved
    	if (!savedInstanceState.containsKey("feeds")) {
    		super.onRestoreInstanceState(savedInstanceState);
    		loadFeeds();
    		return;
    	}
    	
    	// restore stuff
		Parcelable[] feedInfos = savedInstanceState.getParcelableArray("feeds");
    	feeds = new ArrayList<>();
    	for(Parcelable o: feedInfos) 
    		feeds.add(((FeedInfo)o));
    	
    	Parcelable[] selectedFeedInfos = savedInstanceState.getParcelableArray("selectedFeeds");
    	selectedFeeds = new HashSet<FeedInfo>();
    	for(Parcelable o: selectedFeedInfos) 
    		selectedFeeds.add(((FeedInfo)o));
    	
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	showFeeds();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// persist feeds
    	if (feeds != null && selectedFeeds != null) {
			// Both lists are saved only once loading has finished; otherwise nothing is stored,
			// and restoring starts a fresh load.
			Parcelable[] array = new Parcelable[feeds.size()];
    		outState.putParcelableArray("feeds", feeds.toArray(array));

    		Parcelable[] selectedFeedsArray = new Parcelable[selectedFeeds.size()];
    		outState.putParcelableArray("selectedFeeds", selectedFeeds.toArray(selectedFeedsArray));
    		outState.putBoolean("allChecked", allChecked);
    	}
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// A refresh already handed over still runs; the thread ends after it.
		executor.shutdown();
	}

    @Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// Leaving the activity ends configuration without saving, so the result stays
		// RESULT_CANCELED unless a save already ran.
		finish();
	}

	private void loadFeeds() {
    	
    	final Context appContext = getApplicationContext();
    	// Copies the id so the thread works with the value at start time.
    	final int appWidgetId = widgetId;

    	new Thread() {
    		public void run() {
    			final List<FeedInfo> feeds = FeedStore.getFeeds(appContext, "title");
				List<FeedInfo> widgetFeeds = WidgetProvider.getWidgetFeeds(appContext,
						appWidgetId);
    			// Copy urls
    			Set<String> urls = new HashSet<>();
				for (FeedInfo feed: widgetFeeds) {
					urls.add(feed.url);
				}

    			Set<FeedInfo> set = new HashSet<>();
				// A widget with no saved feeds starts with every feed selected. Otherwise only
				// feeds whose url is in the saved selection are selected, so saved urls missing
				// from the store drop out.
				if (urls.isEmpty()) {
					// Nothing was selected
					set.addAll(feeds);
				} else {
					for (FeedInfo f : feeds) {
						if (urls.contains(f.url)) {
							set.add(f);
						}
					}
				}

    			handler.post(() -> applyLoadedFeeds(feeds, set));
    		}

			private void applyLoadedFeeds(List<FeedInfo> feeds, Set<FeedInfo> set) {
				WidgetConfigure.this.feeds = feeds;
				// The cast holds because the loader always builds a HashSet.
				selectedFeeds = (HashSet<FeedInfo>) set;
				showFeeds();
			}
    	}.start();
    }
	
    private void onSaveButtonClicked(View v) {
        trySave();
    }

    private void onCancelClicked(View v) {
        finish();
    }
    
    private void trySave() {
        // With nothing selected, a message is shown and the activity stays open.
        if (selectedFeeds.size() == 0) {
            Toast.makeText(this, R.string.please_select_feed, Toast.LENGTH_SHORT).show();
            return;
        }
        saveConfiguration();
        finish();
    }
    

    protected void saveConfiguration() {
        
        Context ctx = getApplicationContext();
        int appWidgetId = widgetId;

		ArrayList<FeedInfo> selected = new ArrayList<>(selectedFeeds);
        Collections.sort(selected, (f1, f2) -> compareByTitle(f1, f2));
        WidgetProvider.saveWidgetFeeds(ctx, appWidgetId, selected);
        // Resets the widget's current index when it points past the new list; index 4 with 3
        // selected feeds becomes 0.
        if (WidgetProvider.getWidgetIndex(this, appWidgetId) > selected.size() - 1) {
            WidgetProvider.setWidgetIndex(ctx, appWidgetId, 0);
        }

		WidgetProvider.setAutoRotate(ctx, appWidgetId, rotateEnabled);

		// Rotation every 15 minutes is scheduled only with more than one feed and the box checked;
		// otherwise any rotation for this widget is cancelled.
		if (selectedFeeds.size() > 1 && rotateEnabled) {
			Log.d("WidgetConfigure", "saveConfiguration: setting up widget rotation for id=" + widgetId);
			WidgetRotateWorker.schedulePeriodicRotation(ctx, widgetId, 15, TimeUnit.MINUTES);
		} else {
			Log.d("WidgetConfigure", "saveConfiguration: canceling widget rotation for id=" + widgetId);
			WidgetRotateWorker.cancelRotation(ctx, widgetId);
		}


		// Submitted before finish; the shutdown in onDestroy still lets this task run.
		executor.execute(() -> refreshWidget(ctx, appWidgetId));

		// setResult that indicates that the configuration was successful.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id is put in the result so the host can place the widget.
        setResult(RESULT_OK, resultValue);
    }

    private static void refreshWidget(Context ctx, int appWidgetId) {
		WidgetProvider.updateWidget(ctx, appWidgetId);
    }

	/**
	 * Compares two feeds by (title).
	 */
	private static int compareByTitle(FeedInfo o1, FeedInfo o2) {
		// String.compareTo is case-sensitive, so uppercase titles sort before lowercase ones; for
		// example, "Zebra" comes before "apple".
		return o1.title.compareTo(o2.title);
	}

    private void showFeeds() {
        // A new adapter is built over the current feeds list each time.
        FeedAdapter<FeedInfo> adapter = 
                new FeedAdapter<FeedInfo>(this, 
                        R.layout.widget_configure_item, 
                        R.id.label, feeds);
        
        ListView lv = findViewById(R.id.widget_feed_selector);

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(itemClickListener);
        
        findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.progress).setVisibility(View.INVISIBLE);

        findViewById(R.id.button_cancel).setOnClickListener(
                view -> onCancelClicked(view));

        // The save button is wired and its enabled states set only once the list is shown.
        updateButtons();
    }

    class FeedAdapter<T> extends ArrayAdapter<T> {
		Context context;
    
		public FeedAdapter(Context context,
				int resource, int textViewResourceId, List<T> objects) {
    	    super(context, resource, textViewResourceId, objects);
			this.context = context;
    	}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			CheckBox checkBox = view.findViewById(R.id.checkbox_selected);
			// Checks the box from selectedFeeds for the feed at this position, so recycled rows
			// always show the current selection.
			FeedInfo feedInfo = feeds.get(position);
			checkBox.setChecked(selectedFeeds.contains(feedInfo));

			ImageView icon = view.findViewById(R.id.icon);
			// Takes the icon only from the favicon cache; nothing is downloaded here.
			Bitmap bmp = FaviconCache.getCachedIcon(context, feedInfo.url);
			icon.setImageDrawable(
					BitmapDrawables.createScaledDrawable(context, bmp, 16.0F));
			return view;
		}
    
    }

    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(
				AdapterView<?> parent, View view, int position, long id) {
        	CheckBox check = view.findViewById(R.id.checkbox_selected);
        	// The checkbox is flipped first, and its new state decides whether the feed is added
        	// or removed.
        	check.setChecked(!check.isChecked());
        	FeedInfo selectedFeed = feeds.get(position);
			if (check.isChecked()) {
        		selectedFeeds.add(selectedFeed);
        	}
        	else {
        		selectedFeeds.remove(selectedFeed);
        	}
        	updateButtons();
        }
    };

    /**
     * Save is enabled with at least one feed selected and rotation with at least two. allChecked
     * is recomputed from the sizes, and the save listener is set again on each call.
     */
    void updateButtons() {
        findViewById(R.id.save_button).setOnClickListener(view -> onSaveButtonClicked(view));
        findViewById(R.id.save_button).setEnabled(selectedFeeds.size() > 0);
        rotateCheckBox.setEnabled(selectedFeeds.size() > 1);
        allChecked = selectedFeeds.size() == feeds.size();
        invalidateOptionsMenu();
    }

	/**
	 * select-deselect all feeds
	 */
	void toggleSelectAll() {
		// Nothing to select until the feeds have loaded.
		if (feeds == null) return;
		// Flips from the current flag, so after a partial selection the first toggle selects every
		// feed.
		allChecked = !allChecked;
		if (allChecked) {
			selectedFeeds.addAll(feeds);
		}
		else {
			selectedFeeds.clear();
		}

		ListView lv = findViewById(R.id.widget_feed_selector);

        FeedAdapter<FeedInfo> adapter = 
                new FeedAdapter<FeedInfo>(this, 
                        R.layout.widget_configure_item, 
                        R.id.label, feeds);
        
        // reset
        lv.setAdapter(adapter);
        
        updateButtons();
	}

}
