package com.valrebex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valrebex.FeedInfo;
import com.valrebex.Provider;
import com.valrebex.R;
import com.valrebex.ScrollListReaderActivity;
import com.valrebex.Settings;
import com.valrebex.FaviconCache;

import app.feeds.FeedStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import theme.ThemeColors;

public class WidgetProvider extends AppWidgetProvider {

    final static String TAG = "WidgetProvider";

    /**
     * One view per article row; its length (23) caps both the query LIMIT and the number of rows
     * drawn.
     */
    static final int[] widgetItemIds = {
            R.id.widget_item1,
            R.id.widget_item2,
            R.id.widget_item3,
            R.id.widget_item4,
            R.id.widget_item5,
            R.id.widget_item6,
            R.id.widget_item7,
            R.id.widget_item8,
            R.id.widget_item9,
            R.id.widget_item10,
            R.id.widget_item11,
            R.id.widget_item12,
            R.id.widget_item13,
            R.id.widget_item14,
            R.id.widget_item15,
            R.id.widget_item16,
            R.id.widget_item17,
            R.id.widget_item18,
            R.id.widget_item19,
            R.id.widget_item20,
            R.id.widget_item21,
            R.id.widget_item22,
            R.id.widget_item23,
    };

    /**
     * Row data read from the articles query; isRead is true only when the column holds 1.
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
     * The URL list under "widgetFeeds<id>" comes first. URLs that no longer resolve to a feed are
     * dropped. If none resolve, the legacy key is read instead. The result is a mutable list that
     * can be empty, and updateWidget appends to it.
     */
    public static List<FeedInfo> getWidgetFeeds(Context context, int appWidgetId) {
        final String key = "widgetFeeds" + appWidgetId;
        String[] feedUrls = FeedStore.readUriList(key, context);
        if (feedUrls != null) {
            List<FeedInfo> feeds = new ArrayList<>();
            for (String feedUrl : feedUrls) {
                FeedInfo feed = FeedStore.getFeedByUrl(context, feedUrl);
                if (feed != null)
                    feeds.add(feed);
            }
            if (!feeds.isEmpty())
                return feeds;
        }

        return getLegacyWidgetFeeds(context, appWidgetId);
    }

    /**
     * The legacy list stores pairs, and only even positions are read as feed URLs. For example,
     * [urlA, x, urlB, y] yields feeds for urlA and urlB only.
     */
    private static List<FeedInfo> getLegacyWidgetFeeds(Context context, int appWidgetId) {
        String[] feedData = FeedStore.readUriList("widget_" + appWidgetId, context);
        ArrayList<FeedInfo> feeds = new ArrayList<>();
        for (int i = 0; feedData != null && i < feedData.length; i += 2) {
            String feedUrl = feedData[i];
            FeedInfo feed = FeedStore.getFeedByUrl(context, feedUrl);
            if (feed != null)
                feeds.add(feed);
        }
        return feeds;
    }

    static int[] getWidgetIds(Context context) {
        int[] ids = new int[0];
        for (Class<?> provider : new Class<?>[] { WidgetProvider.class, MediumWidgetProvider.class, LargeWidgetProvider.class }) {
            ComponentName self = new ComponentName(context, provider);
            int[] more = AppWidgetManager.getInstance(context).getAppWidgetIds(self);
            ids = Arrays.copyOf(ids, ids.length + more.length);
            System.arraycopy(more, 0, ids, ids.length - more.length, more.length);
        }
        return ids;
    }

    /**
     * Defaults to 0 when unset. Callers still range-check the value, because the feed list can
     * shrink after it was saved.
     */
    public static int getWidgetIndex(Context context, int appWidgetId) {
        final String key = "widgetIndex" + appWidgetId;
        return FeedStore.getPrefs(context).getInt(key, 0);
    }

    /**
     * Auto-rotate defaults to on for widgets that never saved the setting.
     */
    public static boolean isAutoRotate(Context context, int appWidgetId) {
        final String key = "widgetIsAutoRotate" + appWidgetId;
        return FeedStore.getPrefs(context).getBoolean(key, true);
    }

    private static void updateWidgets(int[] appWidgetIds, Context context) {
        for (int widgetId : appWidgetIds) {
            updateWidget(context, widgetId);
        }
    }

    private static void updateAllWidgets(int[] appWidgetIds, Context context) {
        for (int widgetId : appWidgetIds) {
            updateWidget(context, widgetId);
        }
    }

    /**
     * Size changes do not rebuild the views here.
     */
    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Removes both the current and the legacy feed keys, so a reused id cannot pick up stale
     * feeds.
     */
    static void clearWidgetPrefs(Context context, int widgetId) {
        FeedStore.getPrefs(context).edit()
                .remove("widget_" + widgetId)
                .remove("widgetIndex" + widgetId)
                .remove("widgetFeeds" + widgetId)
                .remove("widgetIsAutoRotate" + widgetId)
                .apply();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int widgetId : appWidgetIds) {
                // Cancelled before the prefs are cleared, so a queued rotation does not find this
                // widget's feeds again.
                WidgetRotateWorker.cancelRotation(context, widgetId);
                clearWidgetPrefs(context, widgetId);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Rotation actions are handled before super, which still gets every intent, including the
        // standard widget broadcasts.
        if ("com.valrebex.widget.ACTION_NEXT_FEED".equals(intent.getAction())
                || "com.valrebex.widget.ACTION_PREV_FEED".equals(intent.getAction()))
        {
            handleRotateIntent(context, intent);
        }
        super.onReceive(context, intent);
    }

    /**
     * All four keys are moved in one editor, so they are applied together. A key absent under the
     * old id stays absent under the new one.
     */
    static void moveWidgetPrefs(Context context, int oldWidgetId, int newWidgetId) {
        SharedPreferences prefs = FeedStore.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.contains("widgetFeeds" + oldWidgetId)) {
            String prefData = prefs.getString("widgetFeeds" + oldWidgetId, null);
            editor.remove("widgetFeeds" + oldWidgetId)
                    .putString("widgetFeeds" + newWidgetId, prefData);
        }

        if (prefs.contains("widgetIndex" + oldWidgetId)) {
            int prefData = prefs.getInt("widgetIndex" + oldWidgetId, 0);
            editor.remove("widgetIndex" + oldWidgetId)
                    .putInt("widgetIndex" + newWidgetId, prefData);
        }

        if (prefs.contains("widgetIsAutoRotate" + oldWidgetId)) {
            boolean prefData = prefs.getBoolean("widgetIsAutoRotate" + oldWidgetId, true);
            editor.remove("widgetIsAutoRotate" + oldWidgetId)
                    .putBoolean("widgetIsAutoRotate" + newWidgetId, prefData);
        }

        if (prefs.contains("widget_" + oldWidgetId)) {
            String prefData = prefs.getString("widget_" + oldWidgetId, null);
            editor.remove("widget_" + oldWidgetId)
                    .putString("widget_" + newWidgetId, prefData);
        }

        editor.apply();
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);

        // Old and new ids are paired by position.
        for (int i = 0; i < oldWidgetIds.length; ++i)
            moveWidgetPrefs(context, oldWidgetIds[i], newWidgetIds[i]);
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        // Rendering queries the content provider, so it runs on the shared single-thread executor
        // rather than in the receiver.
        WidgetProvider.executor.execute(() -> updateWidgets(appWidgetIds, context));
    }

    /**
     * Steps the stored index by one and wraps. With 3 feeds, forward from 2 gives 3, which wraps
     * to 0, and back from 0 gives -1, which wraps to 2. A stale index of 5 also wraps to 0.
     * Returns false when there are 0 or 1 feeds, and the worker treats that as a reason to cancel.
     */
    static boolean rotateFeed(Context context, int widgetId, boolean forward) {
        List<FeedInfo> feeds = getWidgetFeeds(context, widgetId);
        int currentIndex = getWidgetIndex(context, widgetId);
        int feedCount = feeds.size();
        if (feedCount > 1) {
            int nextIndex = currentIndex + (forward ? 1 : -1);
            if (nextIndex < 0) // Going back from first to last
                nextIndex = feedCount - 1;
            if (nextIndex > feedCount - 1) // Going forward from last to first
                nextIndex = 0;

            setWidgetIndex(context, widgetId, nextIndex);
            return updateWidget(context, widgetId);
        }

        return false;
    }

    static boolean handleRotateIntent(Context context, Intent intent) {
        // "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID, the key the nav
        // buttons put the id under.
        int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            boolean forward = "com.valrebex.widget.ACTION_NEXT_FEED".equals(intent.getAction());
            return rotateFeed(context, appWidgetId, forward);
        }
        return false;
    }

    public static void setAutoRotate(Context context, int widgetId, boolean enabled) {
        final String key = "widgetIsAutoRotate" + widgetId;
        FeedStore.getPrefs(context).edit().putBoolean(key, enabled).apply();
    }

    /**
     * Order is preserved, and the stored widget index refers to a position in this order.
     */
    public static void saveWidgetFeeds(Context context, int widgetId, List<FeedInfo> feeds) {
        final String key = "widgetFeeds" + widgetId;
        ArrayList<String> feedUrls = new ArrayList<>();
        for (FeedInfo feed : feeds)
            feedUrls.add(feed.url);

        String[] data = feedUrls.toArray(new String[feedUrls.size()]);
        FeedStore.saveUriList(context, key, data);
    }

    public static void setWidgetIndex(Context context, int widgetId, int newIndex) {
        final String key = "widgetIndex" + widgetId;
        FeedStore.getPrefs(context).edit().putInt(key, newIndex).apply();
    }

    /**
     * One thread means widget renders from onUpdate and refreshAllWidgets never run concurrently.
     */
    final static Executor executor = Executors.newSingleThreadExecutor();

    public static void refreshAllWidgets(Context context) {
        int[] appWidgetIds = WidgetProvider.getWidgetIds(context);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            WidgetProvider.executor.execute(() ->
                    updateAllWidgets(appWidgetIds, context));
        }
    }

    static boolean updateWidget(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo widget = appWidgetManager.getAppWidgetInfo(widgetId);
        if (widget == null) {
            Log.e(TAG, "updateAppWidget: widget not found for id=" + widgetId);
            return false;
        }

        List<FeedInfo> feeds = getWidgetFeeds(context, widgetId);
        // A widget with no configured or resolvable feeds falls back to all feeds sorted by title,
        // and that choice is persisted.
        if (feeds.isEmpty()) {
            feeds.addAll(FeedStore.getFeeds(context, "title"));
            saveWidgetFeeds(context, widgetId, feeds);
        }
        // With no feeds at all there is nothing to show yet, and the widget is left as it is.
        if (feeds.isEmpty())
            return false;

        int currentFeedIndex = getWidgetIndex(context, widgetId);
        // The index can be out of range after feeds were removed, so it falls back to the first
        // feed.
        if (currentFeedIndex < 0 || currentFeedIndex >= feeds.size())
            currentFeedIndex = 0;

        final FeedInfo currentFeed = feeds.get(currentFeedIndex);

        final String[] projection = {
                "title",
                "isRead"
        };
        ArrayList<WidgetItem> allItems = new ArrayList<>();

        final String where = "feedId=?";
        String[] whereArgs = {currentFeed.id + ""};
        // For example, "pubDate DESC LIMIT 23". The limit stops the query from reading more rows
        // than there are views.
        String sortOrder = "pubDate DESC LIMIT " + widgetItemIds.length;
        if (Settings.isAutohideReadOnOpen(context))
            sortOrder = "isRead," + sortOrder;

        try (Cursor cursor = context
                .getContentResolver()
                .query(Provider.articlesUri, projection, where, whereArgs, sortOrder))
        {
            if (cursor.moveToFirst()) {
                final int titleIdx = cursor.getColumnIndex("title");
                final int isReadIdx = cursor.getColumnIndex("isRead");
                do {
                    allItems.add(new WidgetItem(cursor.getString(titleIdx), cursor.getInt(isReadIdx) == 1));
                } while (cursor.moveToNext());
            }
        }

        // Update the widget's remoteviews
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The titles take the theme's text colours, so they stand on the theme's background.
        remoteViews.setInt(R.id.widget_items, "setBackgroundResource",
                Settings.isDarkTheme(context) ? 0 : R.color.widget_background_light);
        boolean hideReadItems = Settings.isAutohideReadOnOpen(context);
        final int ITEM_COUNT = widgetItemIds.length;
        int itemIdx = 0;

        // Unread articles first, then the read ones
        if (hideReadItems) {
            // Read articles are held back and used only to fill the slots that unread articles
            // leave empty.
            List<WidgetItem> readArticles = new ArrayList<>(ITEM_COUNT);

            // List unread articles
            for (WidgetItem item : allItems) {
                if (item.isRead)
                    readArticles.add(item);
                else {
                    remoteViews.setTextViewText(widgetItemIds[itemIdx], item.title);
                    remoteViews.setTextColor(widgetItemIds[itemIdx], ThemeColors.getInstance().unreadColor);

                    // Quit when we reach item view limit
                    if (++itemIdx == ITEM_COUNT) {
                        break;
                    }
                }
            }

            // Fill in the rest of the views with read articles
            for (int idx = 0; itemIdx < ITEM_COUNT && readArticles.size() > idx; ++itemIdx, ++idx) {
                remoteViews.setTextViewText(widgetItemIds[itemIdx], readArticles.get(idx).title);
                remoteViews.setTextColor(widgetItemIds[itemIdx], ThemeColors.getInstance().readColor);
            }

            // Clear the rest of the views
            for (; itemIdx < ITEM_COUNT; ++itemIdx) {
                // Every remaining row is cleared, because RemoteViews keeps text from the previous
                // render otherwise.
                remoteViews.setTextViewText(widgetItemIds[itemIdx], "");
            }
        }

        // All articles shown
        else {
            // List all articles
            for (int idx = 0; idx < ITEM_COUNT; ++idx) {
                String text = "";
                // Color 0 is fully transparent ARGB, so unused rows draw nothing.
                int textColor = 0;
                if (allItems.size() > idx) {
                    text = allItems.get(idx).title;
                    textColor = allItems.get(idx).isRead
                        ? ThemeColors.getInstance().readColor
                        : ThemeColors.getInstance().unreadColor;
                }
                remoteViews.setTextViewText(widgetItemIds[idx], text);
                remoteViews.setTextColor(widgetItemIds[idx], textColor);
            }
        }

        // Hide "loading" text
        remoteViews.setViewVisibility(R.id.text_loading, View.GONE);

        // Set icon
        Bitmap icon = FaviconCache.getCachedIcon(context, currentFeed.url);
        if (icon != null)
            remoteViews.setImageViewBitmap(R.id.favicon, icon);
        else
            remoteViews.setImageViewResource(R.id.favicon, R.drawable.placeholder_icon);

        int unreadCount = FeedStore.countUnreadInFeed(context, currentFeed.id);
        remoteViews.setTextViewText(R.id.widget_unread_count, "" + unreadCount);

        // Update feed title
        remoteViews.setTextViewText(R.id.widget_title, currentFeed.title);

        // Add click behavior, with the feed URL as the intent data
        Intent openFeedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentFeed.url));
        // The feed URL is the intent data, so widgets showing different feeds get distinct
        // PendingIntents despite the shared request code 0.
        openFeedIntent.setClass(context, ScrollListReaderActivity.class);
        openFeedIntent.putExtra("source", "widget");
        openFeedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent openFeedPendingIntent = PendingIntent.getActivity(context, 0, openFeedIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_frame, openFeedPendingIntent);

        // Add the rotation/nav buttons
        if (feeds.size() > 1) {
            // Add next button behavior
            Intent nextIntent = new Intent(context, WidgetProvider.class);
            nextIntent.setAction("com.valrebex.widget.ACTION_NEXT_FEED");
            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // The request code is the widget id, so each widget gets its own PendingIntent. Next
            // and prev stay distinct through their different actions. FLAG_UPDATE_CURRENT
            // refreshes the extras.
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(
                    context, widgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widget_next_touch_area, pendingNextIntent);

            // Add prev button behavior
            Intent prevIntent = new Intent(context, WidgetProvider.class);
            prevIntent.setAction("com.valrebex.widget.ACTION_PREV_FEED");
            prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(
                    context, widgetId, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widget_previous_touch_area, pendingPrevIntent);

            remoteViews.setViewVisibility(R.id.widget_previous, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_next, View.VISIBLE);
        }

        // Hide the next/prev buttons if there's just one feed
        else {
            remoteViews.setViewVisibility(R.id.widget_previous, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.widget_next, View.INVISIBLE);
        }

        // Configure button is shown only below Android 9
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Intent configIntent = new Intent(context, WidgetConfigure.class);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // The per-widget data URI keeps configure intents of different widgets from matching
            // each other.
            configIntent.setData(Uri.parse("widget://" + widgetId + "/configure"));
            configIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            PendingIntent configPendingIntent = PendingIntent.getActivity(context, widgetId, configIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.widget_configure, configPendingIntent);
            remoteViews.setViewVisibility(R.id.widget_configure, View.VISIBLE);
        }
        else
            remoteViews.setViewVisibility(R.id.widget_configure, View.GONE);

        appWidgetManager.updateAppWidget(widgetId, remoteViews);
        return true;
    }

    /**
     * A null feedUrl updates nothing, even with updateAll. Without updateAll, only widgets
     * currently showing feedUrl are redrawn. The loop sits inside the try, so one exception ends
     * the pass for the remaining widgets.
     */
    public static void updateWidgetsForFeed(Context context, String feedUrl, boolean updateAll) {
        final int[] appWidgetIds = getWidgetIds(context);
        if (feedUrl != null) {
            Thread updateThread = new Thread() {
                @Override
                public void run() {
                    try {
                        for (int widgetId : appWidgetIds) {
                            if (updateAll) {
                                updateWidget(context, widgetId);
                            }
                            else {
                                int widgetFeedIdx = getWidgetIndex(context, widgetId);
                                List<FeedInfo> feeds = getWidgetFeeds(context, widgetId);
                                if (widgetFeedIdx < feeds.size() && feeds.get(widgetFeedIdx).url.equals(feedUrl)) {
                                    updateWidget(context, widgetId);
                                }
                            }
                        }
                    }
                    catch (RuntimeException ex) {
                        Log.e(TAG, "Error updating widget", ex);
                    }
                }
            };
            updateThread.start();
        }
    }
}
