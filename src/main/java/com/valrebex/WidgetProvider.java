/*
 * Drives a home-screen widget that lists recent article titles for one feed. Each widget's config
 * is stored per widget id under a "widget_<id>" preference as (feed URL, title) pairs, and the
 * first pair is the feed shown. updateWidget reads that list, queries the articles provider, fills
 * 23 fixed text slots, and wires click intents for opening the feed, rotating and configuring.
 * rotateWidget reorders the pairs, then refreshes on a new thread; updateWidgets and onUpdate
 * likewise refresh off the calling thread. onDeleted and removeConfigForFeed drop stored lists, so
 * later scans skip those widgets.
 */
package com.valrebex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import app.feeds.FeedStore;
import theme.ThemeColors;

import java.util.ArrayList;
import java.util.Set;

public class WidgetProvider extends AppWidgetProvider {
    
    /**
     * One text view per row of the layout. Its length (23) is also the query LIMIT, so at most one
     * article per slot is fetched.
     */
    static final int[] widgetItemIds = new int[]{
        R.id.widget_item1,  R.id.widget_item2,  R.id.widget_item3,  R.id.widget_item4,
        R.id.widget_item5,  R.id.widget_item6,  R.id.widget_item7,  R.id.widget_item8,
        R.id.widget_item9,  R.id.widget_item10, R.id.widget_item11, R.id.widget_item12,
        R.id.widget_item13, R.id.widget_item14, R.id.widget_item15, R.id.widget_item16,
        R.id.widget_item17, R.id.widget_item18, R.id.widget_item19, R.id.widget_item20,
        R.id.widget_item21, R.id.widget_item22, R.id.widget_item23};
    
    /**
     * Title and read flag of one fetched article, kept so the autohide branch can place unread
     * rows before read ones.
     */
    static class WidgetItem {
        
        String title;
        
        boolean isRead;
        
        WidgetItem(String title, boolean isRead) {
            this.title = title;
            this.isRead = isRead;
        }
    }
    
    /**
     * Scans every "widget_" key and deletes the first one whose list holds at least a (feed,
     * title) pair and whose shown feed equals feedUrl; any other widget showing the same feed
     * keeps its config. commit() writes synchronously, so the key is gone when this returns.
     */
    public static void removeConfigForFeed(Context context, String feedUrl) {
        String key = null;
        Set<String> keys = FeedStore.getPrefs(context)
            .getAll().keySet();
        
        for (String k : keys) {
            if (k.startsWith("widget_")) {
                String[] config = FeedStore.readUriList(k, context);
                if (config != null && config.length > 1
                    && feedUrl.equals(config[0])) {
                    key = k;
                    break;
                }
            }
        }
        
        if (key != null) {
            FeedStore.getPrefs(context)
                .edit().remove(key).commit();
        }
    }
    
    /**
     * Moves the pair list one step: forward takes the first pair to the end, and backward takes
     * the last pair to the front, each by swapping neighbouring pairs in turn. Lists of length 3
     * or less (fewer than two pairs) are left alone and no refresh is made.
     */
    static void rotateWidget(Context context,
        AppWidgetManager manager, int id, boolean forward) {
        String[] config = FeedStore.readUriList("widget_" + id, context);
        if (config != null && config.length > 3) {
            // Config holds (feed, title) pairs; move them one pair along
            if (forward) {
                // Forward trace on [A,a,B,b,C,c]: j=0 gives [B,b,A,a,C,c], then j=2 gives
                // [B,b,C,c,A,a], so B is now the feed shown.
                for (int j = 0; j < config.length-2; j += 2) {
                    String feed = config[j], title = config[j+1];
                    config[j]   = config[j+2];
                    config[j+1] = config[j+3];
                    config[j+2] = feed; config[j+3] = title;
                }
            } else {
                // Backward trace on [A,a,B,b,C,c]: j=5 swaps the pairs at 4 and 2, giving
                // [A,a,C,c,B,b]; j=3 swaps the pairs at 2 and 0, giving [C,c,A,a,B,b].
                for (int j = config.length-1; j > 2; j -= 2) {
                    String feed = config[j-1], title = config[j];
                    config[j-1] = config[j-3];
                    config[j]   = config[j-2];
                    config[j-3] = feed; config[j-2] = title;
                }
            }
            // Saved before the refresh starts, so updateWidget reads the new first pair. The
            // refresh runs on its own thread because it queries the provider.
            FeedStore.saveUriList(context, "widget_" + id, config);
            new Thread() {
                @Override
                public void run() {
                    updateWidget(context, manager, id);
                }
            }.start();
        }
    }
    
    /**
     * Builds the whole RemoteViews for one widget from config[0] (feed URL) and config[1] (title)
     * and pushes it. It returns without touching the widget when no list is stored or when the URL
     * matches no feed. It does database and provider work, so the callers here run it off the main
     * thread.
     */
    static void updateWidget(Context context,
        AppWidgetManager appWidgetManager, int id) {
        int numItems = widgetItemIds.length;
        // Read config
        String[] config = FeedStore.readUriList("widget_" + id, context);
        if (config == null) {
            Log.d("ValreBex",
                "No config found for widgetId=" + id);
            return;
        }
        String feedUrl = config[0];
        FeedInfo feed = FeedStore.getFeedByUrl(context, feedUrl);
        if (feed == null) return;
        // Fetch items
        String[] projection = { "title", "isRead" };
        ArrayList<WidgetItem> items = new ArrayList<WidgetItem>();
        String selection = "feedId=?";
        String[] selectionArgs = { feed.id + "" };
        // Newest first, capped at the slot count. The LIMIT rides on the sort string because this
        // query overload takes no separate limit.
        String sortOrder = "pubDate DESC"
            + " LIMIT " + numItems;
        // With autohide on, isRead sorts ahead of pubDate, so unread rows (isRead 0) come first.
        // Because LIMIT applies after sorting, the 23 rows taken favour unread articles over newer
        // read ones.
        if (Settings.isAutohideReadOnOpen(context)) {
            sortOrder = "isRead," + sortOrder;
        }
        Cursor c = context.getContentResolver().query(Provider.articlesUri,
            projection, selection, selectionArgs, sortOrder);
        if (c.moveToFirst()) {
            int titleIndex = c.getColumnIndex("title");
            int isReadIndex = c.getColumnIndex("isRead");
            do {
                items.add(new WidgetItem(
                    c.getString(titleIndex), c.getInt(isReadIndex) == 1));
            } while (c.moveToNext());
        }
        c.close();
        // Create the view
        RemoteViews updateViews = new RemoteViews(
            context.getPackageName(), R.layout.widget);
        // Set item titles
        if (Settings.isAutohideReadOnOpen(context)) {
            // Unread items go into slots in order while read ones are held back. The read ones are
            // then appended in read colour, and any slot still left is blanked. Example with items
            // [U1,R1,U2]: the slots get U1, U2, R1, then 20 blanks.
            ArrayList<WidgetItem> readItems =
                new ArrayList<WidgetItem>(numItems);
            int j = 0;
            
            for (WidgetItem item : items) {
                if (item.isRead) {
                    readItems.add(item);
                } else {
                    updateViews.setTextViewText(widgetItemIds[j], item.title);
                    updateViews.setTextColor(widgetItemIds[j], ThemeColors.getInstance().unreadColor);
                    // Stops once every slot holds an unread title; j then equals numItems, so the
                    // two loops below add nothing.
                    if (++j == numItems) break;
                }
            }
            
            for (int i = 0; j < numItems && readItems.size() > i; j++, i++) {
                updateViews.setTextViewText(
                    widgetItemIds[j],
                    readItems.get(i).title);
                updateViews.setTextColor(
                    widgetItemIds[j], ThemeColors.getInstance().readColor);
            }
            
            for (; j < numItems; j++) {
                updateViews.setTextViewText(widgetItemIds[j], "");
            }
        } else {
            // Without autohide, slot i shows item i in query order, coloured by its read flag.
            // Slots past the last item get an empty title and colour 0.
            for (int i = 0; i < numItems; i++) {
                String title;
                int color;
                
                if (items.size() > i) {
                    WidgetItem widgetItem = items.get(i);
                    title = widgetItem.title;
                    color = widgetItem.isRead ? ThemeColors.getInstance().readColor : ThemeColors.getInstance().unreadColor;
                } else {
                    title = "";
                    color = 0;
                }
                
                updateViews.setTextViewText(widgetItemIds[i], title);
                updateViews.setTextColor(widgetItemIds[i], color);
            }
        }
        // Set favicon
        Bitmap favicon = FaviconCache
            .getCachedIcon(context, config[0]);
        // The icon cache is keyed by the feed URL; when no icon is cached, the placeholder
        // drawable is shown.
        if (favicon != null) {
            updateViews.setImageViewBitmap(
                R.id.favicon, favicon);
        } else {
            updateViews.setImageViewResource(
                R.id.favicon, R.drawable.placeholder_icon);
        }
        // Set unread count
        int unreadCount = FeedStore
            .countUnreadInFeed(context, feed.id);
        updateViews.setTextViewText(
            R.id.widget_unread_count, "" + unreadCount);
        // Set title
        updateViews.setTextViewText(
            R.id.widget_title, config[1]);
        // Add 'open' action
        Intent widgetIntent = new Intent(
            Intent.ACTION_VIEW, Uri.parse(feedUrl));
        // Tapping the frame opens the reader on the feed URL. NEW_TASK is required to start an
        // activity from a non-activity context, and CLEAR_TOP brings an existing reader in the
        // task to the top instead of stacking another.
        widgetIntent.setClass(context,
            ScrollListReaderActivity.class);
        widgetIntent.putExtra("source", "widget");
        widgetIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        updateViews.setOnClickPendingIntent(
            R.id.widget_frame, PendingIntent
            .getActivity(context, 0, widgetIntent, 0));
        // Add 'rotate' action
        Intent nextIntent = new Intent(
            context, WidgetRotateService.class);
        nextIntent.setData(Uri.parse("widget://" + id + "/next"));
        updateViews.setOnClickPendingIntent(
            R.id.widget_next_touch_area, PendingIntent
            .getService(context, 0, nextIntent, 0));
        Intent prevIntent = new Intent(
            context, WidgetRotateService.class);
        prevIntent.setData(Uri.parse(
            "widget://" + id + "/previous"));
        updateViews.setOnClickPendingIntent(
            R.id.widget_previous_touch_area, PendingIntent
            .getService(context, 0, prevIntent, 0));
        // Onclick 'configure'
        Intent configIntent = new Intent(
            context, WidgetConfigure.class);
        configIntent.setData(Uri.parse(
            "widget://" + id + "/configure"));
        configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        updateViews.setOnClickPendingIntent(
            R.id.widget_configure, PendingIntent
            .getActivity(context, 0, configIntent, 0));
        // Update widget
        appWidgetManager.updateAppWidget(
            id, updateViews);
    }
    
    /**
     * Refreshes, on a new thread, the widgets whose shown feed is feedUrl, or every configured
     * widget when all is true; a null feedUrl does nothing, even when all is set. Without all,
     * only the first matching widget found is refreshed. Keys are "widget_" plus the id, so
     * substring(7) yields the id.
     */
    public static void updateWidgets(
        final Context context,
        String feedUrl, final boolean all) {
        if (feedUrl != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Set<String> keys = FeedStore.getPrefs(context)
                            .getAll().keySet();
                        for (String k : keys) {
                            if (k.startsWith("widget_")) {
                                String[] config = FeedStore.readUriList(k, context);
                                if (config != null) {
                                    String feed = config[0];
                                    if (all || feed.equals(feedUrl)) {
                                        updateWidget(context,
                                            AppWidgetManager
                                            .getInstance(context),
                                            Integer.parseInt(k.substring(7)));
                                        if (!all) return;
                                    }
                                }
                            }
                        }
                    } catch (RuntimeException ex) {
                        // A RuntimeException, such as a key whose suffix is not a number, ends the
                        // scan and is only logged.
                        Log.e("ValreBex", "Error upating widget", ex);
                    }
                };
            }.start();
        }
    }
    
    /**
     * Drops the stored list for each removed widget id in one edit, so later scans of "widget_"
     * keys no longer find them.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            SharedPreferences.Editor editor = FeedStore.getPrefs(context).edit();
            for (int i=0; i < appWidgetIds.length; i++) {
                editor.remove("widget_"+appWidgetIds[i]);
            }
            editor.commit();
        }
    }
    
    @Override
    public void onDisabled(Context context) {
        Log.d("ValreBex", "onDisabled");
    }
    
    @Override
    public void onEnabled(Context context) {
        Log.d("ValreBex", "onEnabled");
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED
            .equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                int[] ids = extras.getIntArray(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // The deleted broadcast may carry a single id instead of an array; that id is
                // wrapped in a one-element array before onDeleted.
                if (ids == null) {
                    ids = new int[] { extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID) };
                }
                onDeleted(context, ids);
            }
        }
    }
    
    /**
     * Refreshes run in an AsyncTask because updateWidget queries the content provider and the
     * stored preferences.
     */
    @Override
    public void onUpdate(
        final Context context,
        final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (int appWidgetId : appWidgetIds) {
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
                return null;
            }
        }.execute();
    }
}
