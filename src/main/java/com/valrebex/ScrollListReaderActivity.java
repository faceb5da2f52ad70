/*
 * Shows the articles of one feed, a category or the starred items as a scrolling list whose rows
 * expand in place to render their content in a WebView, optionally with a reader pane beside it.
 * onCreate reads the scope from the intent, setupActionBar turns it into starredView or category,
 * and reloadCursor then runs StarredLoadTask or CursorLoadTask, whose onPostExecute hands a
 * provider cursor to ArticleAdapter, which binds each row to an ArticleItemView. Read and star
 * changes go into ArticleStateCache first so rows update at once, then background AsyncTasks write
 * them to FeedItemStore or the provider. Feedly ids of items read locally wait in pendingFeedlyIds
 * until onPause. Every background task reaches the activity through a WeakReference and checks
 * that it still exists, and the post-load steps also check that it is not finishing, before
 * touching it.
 */
package com.valrebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feeds.BitmapDrawables;
import app.feeds.FeedStore;
import app.feeds.TextColors;
import app.feeds.TintColors;
import app.feeds.TooltipUtils;

import downloads.DownloadListener;
import downloads.DownloadItem;

import com.valrebex.download.MediaDownloadService;
import com.valrebex.feedly.FeedlyService;
import com.valrebex.feedly.FeedlySyncManager;
import com.valrebex.permission.PermissionUtil;
import com.valrebex.widget.WidgetProvider;

import dialogs.ConfirmDeleteDialog;
import dialogs.CredentialsDialog;
import dialogs.TextOptionsDialog;

import feed.store.ArticleStateCache;
import feed.store.FeedItemStore;

import pocket.PocketSaver;

import theme.SwipeRefreshStyler;
import theme.ThemeColors;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Article list for one feed, a category, or the starred items (data string "starred:"). An
 * expanded row shows its content in an inline WebView. When the layout has a fragment_container
 * and the device is in landscape, twoPane is set and an ItemDetailsFragment shows the selected item
 * beside the list.
 */
public class ScrollListReaderActivity extends Activity implements FaviconCache.IconCallback,
        CredentialsDialog.CredentialsListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, DownloadListener {

    /**
     * Set by openFullscreen. onResume clears it and calls notifyDataSetChanged, so rows are
     * rebound from the cache once the fullscreen reader closes.
     */
    boolean openedFullscreen;

    /**
     * Projection for the starred query in StarredLoadTask. Each column is aliased to the name
     * bindView reads, and isRead, isStarred and linkRelated are constants, so a starred row binds
     * as unread and starred with no related link unless ArticleStateCache holds other flags for
     * its id.
     */
    static final String[] ARTICLE_COLUMNS = {"_id", "title as title", "url as link", "content as content", "feedId as feedId",
            "pubDate as pubDate", "guid as guid", "feedUrl", "enclosureUrl as enclosureUrl",
            "enclosureLength as enclosureLength", "enclosureType as enclosureType", "feedlyId as feedlyId",
            "author as author", "commentsRss as commentsRss", "0 as isRead", "1 as isStarred", "NULL as linkRelated"};

    /**
     * Used by CursorLoadTask.onPostExecute to post the scroll restore after the new cursor is
     * bound. onDestroy sets it to null.
     */
    Handler handler = new Handler();

    /**
     * One listener is shared by every ItemDetailsFragment this activity creates. When a fragment
     * reports its item as read, the item is marked read here.
     */
    final ItemDetailsFragment.ReadyListener fragmentCallback = this::onFragmentRead;
    /**
     * Created in onCreate or onConfigurationChanged only when the layout has a fragment_container,
     * and showItemInReader does nothing while it is null. loadReaderFragment replaces it with a
     * new instance each time a row is expanded in two-pane mode.
     */
    ItemDetailsFragment readerFragment;
    /**
     * Guid of the item last sent to the reader pane. bindArticle gives the matching row a tinted
     * background in two-pane mode, and onConfigurationChanged adds it to expandedItems when
     * nothing else is expanded.
     */
    String selectedGuid;

    /**
     * True when the launching intent carries the extra "source" with the value "widget"; set once
     * in onCreate.
     */
    boolean fromWidget;

    /**
     * Arguments of the last download request, stored by startMediaDownload so
     * onRequestPermissionsResult can start the same download once storage permission is granted.
     */
    String pendingMediaUrl;
    String pendingMediaFileName;
    long pendingMediaLength;


    /**
     * Title and icon inside the custom action-bar layout, found in setupActionBar. The overridden
     * setTitle writes to titleView, so setupActionBar has to run before any setTitle call.
     */
    TextView titleView;
    ImageView iconView;
    /**
     * Assigned in setupSwipeRefresh. FeedRefreshTask shows and hides its spinner through
     * setRefreshing.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * The intent's data string: a feed url, "starred:" for the starred view, or null when the
     * scope comes from the "category" extra.
     */
    String feedUrl;
    /**
     * Created in onCreate with no cursor; the load tasks put a cursor into it, and onDestroy
     * closes that cursor and sets the field to null.
     */
    ArticleAdapter adapter;
    /**
     * Loaded in CursorLoadTask.onPostExecute for single-feed views and null otherwise. Its
     * expandOnOpen flag makes bindArticle open rows that the user has not collapsed.
     */
    FeedMeta feedMeta;
    /**
     * The single feed's record, filled by CursorLoadTask from feedUrl. When it is null (category
     * or starred view), per-row lookups go through feedInfos by the row's feedId.
     */
    FeedInfo feedInfo;
    /**
     * One listener shared by both star icons of every row; onStarClicked finds the row through the
     * icon's tag.
     */
    View.OnClickListener starClickListener = this::onStarClicked;
    ListView listView;
    /**
     * Row the context menu was last opened on; onContextItemSelected acts on it.
     */
    ArticleItemView contextItem;
    Drawable placeholderIcon;
    DisplayMetrics displayMetrics;
    /**
     * From Settings.isLongDates; passed to CommonUtil.formatRelativeDate for each row's date line.
     */
    boolean showAbsoluteDates;
    /**
     * Set in setupActionBar when feedUrl is "starred:". It switches loading to StarredLoadTask and
     * bulk actions to starredUri, and it turns markRead and markUnread into no-ops.
     */
    boolean starredView;
    /**
     * Read from the "category" intent extra only when feedUrl is null.
     */
    CategoryInfo category;

    /**
     * Expansion is kept here by guid instead of in the row views, because views are recycled and
     * rebound; bindArticle reads this set on every bind. It is saved in onSaveInstanceState.
     */
    HashSet<String> expandedItems = new HashSet<>();
    /**
     * Guids the user collapsed. They stop expandOnOpen and the single-row auto-expand in
     * bindArticle from opening those rows again.
     */
    HashSet<String> collapsedItems = new HashSet<>();


    /**
     * First visible position and its top offset from the saved state. CursorLoadTask applies them
     * once, after the first cursor is bound.
     */
    int lastSelectedPosition;
    int lastSelectedY;

    /**
     * Row view most recently expanded, cleared on collapse. handleBack collapses it, and
     * onSharedPreferenceChanged reloads or resizes its WebView.
     */
    ArticleItemView expandedItem;

    /**
     * Every WebView made by ensureWebView, so onResume, onPause and onDestroy can resume, pause
     * and destroy all of them together.
     */
    HashSet<WebView> webViews = new HashSet<>();

    boolean darkTheme = false;

    /**
     * From Settings.isActionButtons. When true, expanded rows open their button bar and the
     * context menu hides entries that the bar already offers.
     */
    boolean showActionButtons = false;
    /**
     * A value of 0 for titleFontSize leaves the title at the layout's text size; fontSize is
     * applied to WebViews and the media title.
     */
    int fontSize = 0;
    int titleFontSize = 0;

    /**
     * Guards the update-on-open refresh so it starts at most once per activity instance, although
     * CursorLoadTask runs on every reload.
     */
    boolean feedRefreshStarted = false;

    /**
     * Feed id to FeedInfo, used for feed titles, favicons and feed urls of rows. CursorLoadTask
     * writes it on a background thread while bindView reads it on the UI thread, hence the
     * concurrent map; StarredLoadTask replaces it with its own map.
     */
    Map<Long, FeedInfo> feedInfos = new ConcurrentHashMap<>();

    /**
     * When true, the status line is shown only for expanded rows and collapsed rows show the
     * favicon in the title line.
     */
    boolean compressedTitles = false;

    /**
     * When true, loadWebContent strips width and height styles and adds the style head; the flag
     * is also passed to the reader fragment.
     */
    boolean scaleImages = false;

    /**
     * onCreate sets this to true. toggleExpanded then clears expandedItems before adding the new
     * guid, so the rebind leaves only one row expanded.
     */
    boolean singleExpand = false;

    /**
     * Set when onCreate restored saved state; CursorLoadTask.onPostExecute clears it after posting
     * the scroll restore, so the restore happens once.
     */
    boolean restoredState = false;

    /**
     * Feedly ids of items marked read locally but not yet sent. It is changed only on the UI
     * thread: MarkReadTask adds through runOnUiThread, onPause sends them all in one markItemsRead
     * call and clears the set, and markAllRead and markUnread remove from it.
     */
    final HashSet<String> pendingFeedlyIds = new HashSet<>();

    /**
     * True only while the fragment_container exists and the device is in landscape;
     * onConfigurationChanged updates it on rotation.
     */
    boolean twoPane = false;

    /**
     * contextPosition is the adapter position of the context-menu row, where markReadRelative
     * starts. expandedPosition is the row toggleExpanded opened in single-expand mode, -1 when
     * none; handleBack reads it.
     */
    int contextPosition = -1;
    int expandedPosition = -1;

    @Override
    public void onCancel() {
        // Cancelling the credentials dialog closes the reader.
        finish();
    }

    @Override
    public void onIconLoaded(String url) {
        // Callback of FaviconCache.fetchIconAsync, started in loadFeedIcon. The icon is read back
        // from the cache by url rather than passed in.
        setIconBitmap(FaviconCache.getCachedIcon(this, url));
    }

    @Override
    public void onSave(String username, String password) {
        // Stores the new credentials in the feed's meta, then starts a FeedRefreshTask for the
        // same feed url.
        FeedMeta feedMeta = FeedMeta.loadMeta(getApplicationContext(), feedUrl);

        feedMeta.setUsername(username);
        feedMeta.setPassword(password);
        FeedMeta.saveMeta(getApplicationContext(), feedUrl, feedMeta);

        new FeedRefreshTask(this).execute(feedUrl);
    }

    @Override
    public void onDownloadUpdated(DownloadItem status) {
        // Called through the listener registered with MediaDownloadService in onCreate.
        // notifyDataSetChanged rebinds the rows, and bindEnclosure then calls updateMediaState,
        // which reads the current progress.
        Log.d("ReaderActivity", "onDownloadStatusChanged: " + status.fileName + " " + status.downloaded + "/" + status.size);
        if (status.finished) {
            Log.d("ReaderActivity", "onDownloadStatusChanged: " + status.fileName + " completed!");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches feeds on a background thread. onPreExecute shows the pull-to-refresh spinner, and
     * onPostExecute hides it and reloads the cursor so new articles appear. With Feedly sync on,
     * the sync manager is called before or instead of the fetch.
     */
    static class FeedRefreshTask extends AsyncTask<String, Void, Void> {

        WeakReference<ScrollListReaderActivity> activityRef;

        FeedRefreshTask(ScrollListReaderActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... urls) {

            // The task holds the activity weakly; if it has been collected, nothing is fetched.
            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            var context = activity.getApplicationContext();

            // The starred view fetches no feeds. With Feedly sync it only calls syncEntries(null,
            // false) and then returns.
            if (activity.starredView) {
                if (Settings.isFeedlySync(context)) {
                    FeedlySyncManager syncManager = new FeedlySyncManager(context);
                    syncManager.syncEntries(null, false);
                }
                return null;
            }

            // With Feedly sync, one url calls markEntriesRead for that feed unless its meta has
            // bypassGoogleReader set. Zero or several urls call markEntriesRead(null), and with
            // zero urls (the all-items refresh from reloadFeed) the task stops here. Without sync,
            // zero urls leave the loop below empty.
            if (Settings.isFeedlySync(context)) {
                if (urls.length == 1) {
                    FeedMeta feedMeta = FeedMeta.loadMeta(activity.getApplicationContext(), urls[0]);
                    if (!feedMeta.bypassGoogleReader) {
                        FeedlySyncManager syncManager = new FeedlySyncManager(context);
                        syncManager.markEntriesRead(urls[0]);
                    }
                } else {
                    FeedlySyncManager syncManager = new FeedlySyncManager(context);
                    syncManager.markEntriesRead(null);
                    if (urls.length == 0) {
                        return null;
                    }
                }
            }

            // One HTTP client is shared by every url of this run.
            DefaultHttpClient httpClient = CommonUtil.createHttpClient(context);

            // The loop stops at the first failed feed: later urls are not fetched, and a single
            // error is shown on the UI thread.
            for (String url : urls) {
                Feed feed = new Feed(url);
                int statusCode = feed.loadContent(false, context, httpClient, true);

                if (!feed.isSuccess()) {
                    activity.runOnUiThread(() -> showFeedError(statusCode, activity, context));
                    break;
                }
            }
            return null;
        }

        /**
         * Does nothing when the activity is finishing. Otherwise it opens the login dialog or
         * shows a long toast, depending on the status.
         */
        private static void showFeedError(int statusCode, ScrollListReaderActivity activity, Context context) {

            if (activity.isFinishing()) {
                return;
            }

            // Only a status equal to minus 401 counts as an authorization failure and opens the
            // login dialog; any other failure, such as minus 404 or 0, gets the generic
            // loading-error toast.
            if (-HttpStatus.SC_UNAUTHORIZED == statusCode) {
                activity.showLoginDialog();
            } else {
                Toast.makeText(context, R.string.feed_loading_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The spinner is hidden and the list reloaded only while the activity is alive, but
            // pull-to-refresh is stopped either way.
            if (!activity.isFinishing()) {
                activity.setProgressBarIndeterminateVisibility(false);
                activity.reloadCursor();
            }
            activity.setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {

            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Shows the pull-to-refresh spinner even when the refresh was started from the menu or
            // by onSave.
            activity.setRefreshing(true);
        }
    }

    /**
     * Passes the flag to the SwipeRefreshLayout; the activity's spinner is controlled only through
     * here.
     */
    private void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Removes the star from an article by guid on a background thread. It does nothing when no
     * guid is given or the context has been collected.
     */
    static class UnstarTask extends AsyncTask<String, Void, Void> {

        WeakReference<Context> contextRef;

        UnstarTask(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(String... params) {

            var context = contextRef.get();
            if (params.length > 0 && context != null) {
                FeedItemStore store = new FeedItemStore(context);
                store.unstarItem(params[0]);
            }
            return null;
        }
    }

    /**
     * Stars an article on a background thread. The parameters are the row's article id and then
     * its feed id; the feed url is stored with the star.
     */
    static class StarTask extends AsyncTask<Long, Void, Void> {

        String url;
        /** Set in the starred view, where the row's id is the starred row's: the article is found by it and its feed. */
        String guid;
        WeakReference<Context> contextRef;

        StarTask(Context context, String url) {
            this.url = url;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Long... params) {

            var context = contextRef.get();
            if (context != null) {
                FeedItemStore store = new FeedItemStore(context);
                // toggleStar always passes both ids, so params[1] exists whenever guid is set.
                store.starItem(guid != null ? store.findArticleId(guid, params[1]) : params[0], url);
            }
            return null;
        }
    }

    /**
     * Writes the unread flag to the store on a background thread; markUnread has already updated
     * ArticleStateCache and rebound the list.
     */
    static class MarkUnreadTask extends AsyncTask<Long, Void, Void> {

        WeakReference<ScrollListReaderActivity> activityRef;

        MarkUnreadTask(ScrollListReaderActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Long... params) {

            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            FeedItemStore store = new FeedItemStore(activity.getApplicationContext());
            store.markUnread(params[0]);
            return null;
        }
    }

    /**
     * Builds the selection for the current scope, fetches a feed first if it is not stored yet,
     * and queries articlesUri sorted by pubDate. onPostExecute hands the cursor to the adapter,
     * restores the scroll position and may start a refresh.
     */
    static class CursorLoadTask extends AsyncTask<String, Void, Cursor> {

        WeakReference<ScrollListReaderActivity> activityRef;

        final String feedUrl;
        FeedInfo feedInfo;
        final CategoryInfo category;
        final Map<Long, FeedInfo> feedInfos;

        /**
         * The constructor runs on the UI thread and copies the scope. feedInfos is the activity's
         * own map, so the feeds this task puts into it show up in rows at once.
         */
        CursorLoadTask(ScrollListReaderActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.feedUrl = activity.feedUrl;
            this.feedInfo = activity.feedInfo;
            this.category = activity.category;
            this.feedInfos = activity.feedInfos;
        }

        @Override
        protected Cursor doInBackground(String... params) {

            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            var context = activity.getApplicationContext();

            // Read once per load; the same setting is toggled by the show-read and hide-read menu
            // items, which start a new load.
            boolean hideRead = Settings.isAutohideReadOnOpen(context);

            boolean feedNotStored = false;

            // A null where with null arguments selects every article in the provider.
            String where = null;
            String[] whereParams = null;
            // A single feed is looked up by url on each load; if it is missing, feedNotStored
            // sends the load through the network fetch below.
            if (feedUrl != null) {
                feedInfo = FeedStore.getFeedByUrl(context, feedUrl);
                if (feedInfo == null) {
                    feedNotStored = true;
                } else {
                    where = "feedId=?";
                    whereParams = new String[]{feedInfo.id + ""};
                }
            } else if (category != null && feedInfos != null) {
                if (!category.isAllItems()) {
                    where = ScrollListReaderActivity.buildFeedIdSelection(category.feeds, feedInfos);
                } else {
                    var feeds = FeedStore.getFeeds(context, null);
                    for (var feed : feeds) {
                        feedInfos.put(feed.id, feed);
                    }
                }
            }

            if (feedNotStored) {
                // Feed is not stored yet, load it from the network first
                Feed feed = new Feed(feedUrl);
                int statusCode = feed.loadContent(false, context, CommonUtil.createHttpClient(context), true);
                if (!feed.isSuccess()) {
                    activity.runOnUiThread(() -> showLoadError(activity, statusCode, context));
                    return null;
                } else {
                    // lastUpdated is set to now, so the update-on-open check in onPostExecute does
                    // not fetch the same feed again within the hour.
                    FeedMeta feedMeta = FeedMeta.loadMeta(context, feedUrl);
                    feedMeta.lastUpdated = System.currentTimeMillis();
                    FeedMeta.saveMeta(context, activity.feedUrl, feedMeta);
                    feedInfo = FeedStore.getFeedByUrl(context, feedUrl);
                    // If the feed is still not stored after a successful fetch, null is returned,
                    // and onPostExecute then closes the adapter's current cursor.
                    if (feedInfo == null) {
                        return null;
                    }
                    where = "feedId=?";
                    whereParams = new String[]{feedInfo.id + ""};
                }
            }

            // The read filter is joined to any scope filter. For feed 7: "feedId=? AND (isRead=0)"
            // with arguments {"7"}; for a category with feeds 3 and 5: "feedId IN (3, 5) AND
            // (isRead=0)"; with no scope filter, just "isRead=0".
            if (hideRead) {
                String condition = "isRead=0";

                if (where != null) {
                    where += " AND (" + condition + ")";
                } else {
                    where = condition;
                }
            }
            // Newest first ("pubDate DESC") unless the sort setting is reversed, which gives
            // "pubDate ASC".
            return context.getContentResolver().query(
                    Provider.articlesUri,
                    FeedItemStore.columns,
                    where, whereParams,
                    "pubDate" + (Settings.isSortReversed(context) ? " ASC" : " DESC")
            );
        }

        /**
         * Same handling as FeedRefreshTask.showFeedError, for a feed that failed its first fetch.
         */
        private static void showLoadError(ScrollListReaderActivity activity, int statusCode, Context context) {

            if (activity.isFinishing()) {
                return;
            }

            if (-HttpStatus.SC_UNAUTHORIZED == statusCode) {
                activity.showLoginDialog();
            } else {
                Toast.makeText(context, R.string.feed_loading_error, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The cache is cleared before the new cursor is bound, so rows take their read and star
         * flags from the reloaded data. A reader that is finishing or destroyed (recreated) takes
         * no cursor, and the new one is closed.
         */
        @Override
        protected void onPostExecute(Cursor cursor) {
            var activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ArticleStateCache.clear();
                if (cursor != null) {
                    // The feedInfo resolved in the background is copied to the activity only here,
                    // on the UI thread.
                    activity.feedInfo = feedInfo;
                    activity.feedMeta = activity.feedUrl != null ? FeedMeta.loadMeta(activity, activity.feedUrl) : null;
                    activity.adapter.changeCursor(cursor);
                    if (activity.feedInfo != null) {
                        activity.setTitle(activity.feedInfo.title);
                    }
                    // The restore is posted with no delay, so it runs after the current message,
                    // once the list has taken the new cursor.
                    if (activity.restoredState) {
                        activity.restoredState = false;
                        activity.handler.postDelayed(() -> restoreScrollPosition(activity), 0);
                    }
                    // With a reader pane, the first row is shown in it after each load.
                    activity.showItemInReader(0);
                    Context context = activity.getApplicationContext();
                    if (activity.feedUrl != null && Settings.isUpdateOnOpen(context)) {
                        FeedMeta feedMeta = FeedMeta.loadMeta(context, activity.feedUrl);
                        // The refresh is due when the last update is over an hour old: 90 minutes
                        // ago gives 5,400,000 ms, which is above 3,600,000, so it refreshes; 30
                        // minutes ago does not.
                        boolean refreshDue = System.currentTimeMillis() - feedMeta.lastUpdated > DateUtils.HOUR_IN_MILLIS;
                        if (!activity.feedRefreshStarted && refreshDue) {
                            activity.feedRefreshStarted = true;
                            new FeedRefreshTask(activity).execute(activity.feedUrl);
                        }
                    }
                    return;
                }

                Cursor oldCursor = activity.adapter.getCursor();
                if (oldCursor != null) {
                    oldCursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        /**
         * Applies the first visible position and top offset saved in onSaveInstanceState.
         */
        private static void restoreScrollPosition(ScrollListReaderActivity activity) {
            activity.listView.setSelectionFromTop(activity.lastSelectedPosition, activity.lastSelectedY);
        }

        @Override
        protected void onPreExecute() {
            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Shows the title-bar progress indicator while the query runs.
            activity.setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Loads the starred items from starredUri with ARTICLE_COLUMNS. Every stored feed goes into a
     * map of this task's own, which replaces activity.feedInfos only in onPostExecute on the UI
     * thread, so bindView never sees it half filled.
     */
    static class StarredLoadTask extends AsyncTask<Void, Void, Cursor> {

        WeakReference<ScrollListReaderActivity> activityRef;
        Map<Long, FeedInfo> starredFeedInfos = new HashMap<>();

        StarredLoadTask(ScrollListReaderActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Cursor doInBackground(Void... params) {

            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            var context = activity.getApplicationContext();

            List<FeedInfo> feeds = FeedStore.getFeeds(context, null);
            for (FeedInfo feed : feeds) {
                starredFeedInfos.put(feed.id, feed);
            }
            return context.getContentResolver().query(
                    Provider.starredUri,
                    ScrollListReaderActivity.ARTICLE_COLUMNS,
                    null,
                    null,
                    "pubDate" + (Settings.isSortReversed(context) ? " ASC" : " DESC")
            );
        }

        @Override
        protected void onPostExecute(Cursor cursor) {

            var activity = activityRef.get();
            // A reader that is gone or finishing takes no cursor; onDestroy has nulled its adapter.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            activity.setProgressBarIndeterminateVisibility(false);

            // The feed map and the cache are reset before the new cursor goes in, so the rebind
            // uses the new feeds and the cursor's star flags.
            activity.feedInfos = starredFeedInfos;
            ArticleStateCache.clear();

            // swapCursor returns the previous cursor without closing it, so it is closed here.
            Cursor oldCursor = activity.adapter.swapCursor(cursor);
            if (oldCursor != null) {
                oldCursor.close();
            }

            // The starred view takes its title from a string resource rather than a feed.
            activity.setTitle(R.string.starred_items);
            activity.showItemInReader(0);
        }
    }

    /**
     * Flips the row's star. The cache and the adapter are updated at once, so the icon changes
     * before the background task finishes. Unstarring goes by guid, and a Feedly id, when present,
     * is marked unsaved; starring goes by article and feed id and marks the Feedly id saved.
     */
    private void toggleStar(ArticleItemView itemView) {
        final long articleId = itemView.articleId;
        if (itemView.starred) {
            new UnstarTask(this).execute(itemView.guid);
            ArticleStateCache.clearStarred(articleId);

            final String feedlyId = itemView.feedlyId;
            if (feedlyId != null) {
                FeedlyService.markItemsUnsaved(this, feedlyId);
            }
        } else {
            // Falls back to the row's feed when the activity has no feedInfo. Without any
            // FeedInfo, no StarTask runs, but the cache still shows the star.
            FeedInfo feedInfo = this.feedInfo;
            if (feedInfo == null) {
                feedInfo = feedInfos.get(itemView.feedId);
            }

            if (feedInfo != null) {
                StarTask starTask = new StarTask(this, feedInfo.url);
                if ("starred:".equals(feedUrl)) starTask.guid = itemView.guid;
                // The order matches StarTask's parameters: article id first, then feed id.
                starTask.execute(articleId, feedInfo.id);
            }

            ArticleStateCache.setStarred(articleId);

            final String feedlyId = itemView.feedlyId;

            if (feedlyId != null) {
                FeedlyService.markItemsSaved(this, feedlyId);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only in single-feed views. A cached icon is shown directly; when none is cached and the
     * network may be used (the Wi-Fi-only setting is checked), a fetch starts and onIconLoaded
     * sets the icon later.
     */
    private void loadFeedIcon() {
        if (feedUrl != null) {
            Bitmap bitmap = FaviconCache.getCachedIcon(this, feedUrl);
            if (bitmap == null && CommonUtil.isNetworkAvailable(this, Settings.isWifiOnly(this))) {
                FaviconCache.fetchIconAsync(this, feedUrl, this);
            }
            setIconBitmap(bitmap);
        }
    }

    /**
     * Marks articles read in the store on a background thread. The Feedly id is queued for onPause
     * only when markRead returns 1.
     */
    static class MarkReadTask extends AsyncTask<Long, Void, Void> {

        WeakReference<ScrollListReaderActivity> activityRef;

        String feedlyId;

        MarkReadTask(ScrollListReaderActivity activity, String feedlyId) {
            this.activityRef = new WeakReference<>(activity);
            this.feedlyId = feedlyId;
        }

        @Override
        protected Void doInBackground(Long... params) {

            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            var context = activity.getApplicationContext();

            FeedItemStore store = new FeedItemStore(context);
            int result = store.markRead(params);
            if (1 == result && feedlyId != null) {
                // Queued on the UI thread, where onPause and markUnread use the set.
                activity.runOnUiThread(() -> activity.pendingFeedlyIds.add(feedlyId));
            }

            return null;
        }
    }

    /**
     * Picks the urls to refresh. A non-null feedUrl is passed on, and that includes "starred:",
     * which FeedRefreshTask handles as the starred view. The all-items category passes no url, so
     * only the Feedly step runs. Any other category passes each url in feedInfos; with three feeds
     * they are fetched in order until the first fails.
     */
    private void reloadFeed() {
        if (feedUrl != null) {
            new FeedRefreshTask(this).execute(feedUrl);
        } else if (category.isAllItems()) {
            new FeedRefreshTask(this).execute();
        } else if (!feedInfos.isEmpty()) {
            Collection<FeedInfo> feeds = feedInfos.values();
            Iterator<FeedInfo> iterator = feeds.iterator();
            int size = feeds.size();
            String[] urls = new String[size];
            for (int i = 0; i < size; i++) {
                urls[i] = iterator.next().url;
            }
            new FeedRefreshTask(this).execute(urls);
        }
    }

    /**
     * Called through fragmentCallback when the reader fragment reports its item read.
     */
    private void onFragmentRead(ItemDetailsFragment fragment) {
        markRead(fragment.getItemId(), fragment.getEntryId());
    }

    /**
     * Both star icons carry their row as the tag, set in the ArticleItemView constructor.
     */
    private void onStarClicked(View v) {
        var view = (View) v.getTag();
        if (view instanceof ArticleItemView) {
            toggleStar((ArticleItemView) view);
        }
    }

    private void onBackClicked(View v) {
        handleBack();
    }

    /**
     * Binds each cursor row to an ArticleItemView. The context passed to the constructor must be
     * this activity, because it is cast and held weakly.
     */
    static class ArticleAdapter extends CursorAdapter {

        WeakReference<ScrollListReaderActivity> activityRef;

        public ArticleAdapter(Context context, Cursor c) {
            // false turns off automatic requery, so changed data appears only after a load task
            // hands the adapter a new cursor.
            super(context, c, false);
            this.activityRef = new WeakReference<>((ScrollListReaderActivity) context);
        }

        @Override
        @SuppressLint("Range")
        public void bindView(View view, Context context, Cursor cursor) {

            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            final ArticleItemView viewItem = (ArticleItemView) view;

            // Id and position are stored on the view on every bind, because the view is recycled
            // across rows.
            long articleId = viewItem.articleId = cursor.getLong(cursor.getColumnIndex("_id"));
            viewItem.position = cursor.getPosition();

            String title = cursor.getString(cursor.getColumnIndex("title"));
            final CharSequence titleText;
            // Titles may hold HTML, which is rendered; a null title shows the title_unknown
            // string.
            if (title != null) {
                titleText = Html.fromHtml(title);
            } else {
                titleText = context.getString(R.string.title_unknown);
            }
            viewItem.setTitleText(titleText);

            String content = cursor.getString(cursor.getColumnIndex("content"));
            String guid = cursor.getString(cursor.getColumnIndex("guid"));

            final Boolean starred;
            final Boolean read;
            // Flags from ArticleStateCache override the cursor's column for each field that is not
            // null. An article marked read this session keeps showing read even though the cursor
            // still holds isRead=0, until a reload clears the cache.
            ArticleStateCache.ArticleState articleState = ArticleStateCache.get(articleId);
            if (articleState != null) {
                read = articleState.read;
                starred = articleState.starred;
            } else {
                starred = null;
                read = null;
            }

            viewItem.read = read != null ? read : cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
            viewItem.starred = starred != null ? starred : cursor.getInt(cursor.getColumnIndex("isStarred")) == 1;

            viewItem.starView.setImageResource(viewItem.starred ? R.drawable.ic_star_filled : R.drawable.ic_star_border);

            viewItem.starInStatusLine.setImageResource(viewItem.starred ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
            // The star icons are dimmed only for rows that are collapsed and read.
            TintColors.applyTints(!viewItem.expanded && viewItem.read, viewItem.starView, viewItem.starInStatusLine);
            viewItem.pubDate = cursor.getLong(cursor.getColumnIndex("pubDate"));

            viewItem.setDateText(CommonUtil.formatRelativeDate(new Date(viewItem.pubDate), activity.showAbsoluteDates, context));
            viewItem.titleText = titleText;
            viewItem.author = cursor.getString(cursor.getColumnIndex("author"));
            viewItem.link = cursor.getString(cursor.getColumnIndex("link"));
            viewItem.relatedLink = cursor.getString(cursor.getColumnIndex("linkRelated"));

            viewItem.commentsUrl = cursor.getString(cursor.getColumnIndex("commentsRss"));
            // hasComments also decides whether the context menu shows the view_comments entry.
            viewItem.hasComments = viewItem.commentsUrl != null;
            viewItem.commentsButton.setVisibility(viewItem.commentsUrl == null ? View.GONE : View.VISIBLE);

            viewItem.feedId = cursor.getLong(cursor.getColumnIndex("feedId"));
            viewItem.feedlyId = cursor.getString(cursor.getColumnIndex("feedlyId"));

            // The feed title stays empty when the feed id is not in feedInfos.
            FeedInfo feed = activity.feedInfos.get(viewItem.feedId);
            viewItem.feedTitleView.setText(feed != null ? feed.title : null);

            // bindEnclosure has to run before bindArticle, which uses hasMedia to show the media
            // panel. bindArticle calls updateStatusLine and updateFavicons again once it has set
            // expanded.
            viewItem.bindEnclosure(cursor);
            viewItem.updateStatusLine();
            viewItem.updateFavicons();
            viewItem.bindArticle(content, viewItem.read, guid);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // If the activity has been collected, no row view is created.
            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            return new ArticleItemView(parent.getContext(), activity);
        }
    }

    /**
     * One list row: title, date and status line, an optional enclosure panel, a button bar, and an
     * inline WebView created on the first expand. It is the touch listener of its WebView, so
     * double taps there toggle the row, and it runs as a Runnable to scroll back into view after a
     * collapse.
     */
    static class ArticleItemView extends RelativeLayout implements View.OnTouchListener, Runnable {

        final View.OnClickListener mediaClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the enclosure. A complete file in the external Download folder is opened
                // through MediaDownloadService.createOpenIntent; otherwise a VIEW intent goes to
                // the enclosure url.
                Uri enclosureUri = Uri.parse(enclosureUrl);

                File downloadsDirectory = Environment.getExternalStorageDirectory();
                File downloadsFolder = new File(downloadsDirectory, Environment.DIRECTORY_DOWNLOADS);

                File file = new File(downloadsFolder, mediaFileName);
                // The file counts here only with the exact declared length, or any non-empty
                // length when the declared length is 0. A declared 10,000,000 bytes needs exactly
                // that, which is stricter than the half-length "[cached]" test in bindEnclosure.
                boolean fileAvailable = file.exists() && (file.length() == mediaLength || mediaLength == 0 && file.length() > 0);

                Intent intent = null;
                if (fileAvailable) {
                    intent = MediaDownloadService.createOpenIntent(getContext(), file, enclosureType);
                }

                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW, enclosureUri);

                    if (enclosureType != null) {
                        String inferredType = enclosureType;
                        if (inferredType.startsWith("video/")) {
                            inferredType = "video/*";
                        } else if (inferredType.startsWith("audio/")) {
                            inferredType = "audio/*";
                        } else if (inferredType.startsWith("image/")) {
                            inferredType = "image/*";
                        }
                        intent.setDataAndType(enclosureUri, inferredType);
                    } else {
                        intent.setData(enclosureUri);
                    }
                }

                // If nothing takes the typed intent, a plain VIEW of the url is tried, and if that
                // fails too, a toast says playback failed.
                try {
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, enclosureUri));
                    } catch (Exception ignored) {
                        Toast.makeText(getContext(), R.string.podcast_playback_failed, Toast.LENGTH_LONG).show();
                    }
                }

            }
        };

        final View.OnClickListener openListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The article link is used, or the related link when there is none; with neither,
                // a toast is shown.
                String url = link != null ? link : relatedLink;
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // FLAG_ACTIVITY_NEW_DOCUMENT lets the browser open as its own entry in
                    // recents.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    getContext().startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.invalid_link, Toast.LENGTH_LONG).show();
                }
            }
        };

        final View.OnClickListener mobilizeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getContext();
                // Same link choice as openListener, opened through CommonUtil.openInWebLight.
                String url = link != null ? link : relatedLink;
                if (url != null) {
                    CommonUtil.openInWebLight(context, url);
                } else {
                    Toast.makeText(context, R.string.invalid_link, Toast.LENGTH_LONG).show();
                }
            }
        };

        final View.OnClickListener shareListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Sharing needs the article link; the related link is not used as a fallback
                    // here.
                    if (link != null) {
                        ScrollListReaderActivity.shareArticleHtml(getContext(), titleText, link, contentText);
                    } else {
                        Toast.makeText(getContext(), R.string.invalid_link, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
            }
        };

        final View.OnClickListener commentsListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Comments open in PreviewFeedActivity with a custom action and the comments feed
                // url as data.
                if (commentsUrl != null) {
                    Intent intent = new Intent("com.valrebex.ACTION_VIEW_COMMENTS", Uri.parse(commentsUrl), getContext(), PreviewFeedActivity.class);
                    getContext().startActivity(intent);
                }
            }
        };

        final View.OnClickListener fullscreenListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Calls FeedItemStore.markUnread for the article on the UI thread, then opens the
                // fullscreen reader through the activity.
                var activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                FeedItemStore store = new FeedItemStore(getContext());
                store.markUnread(articleId);
                activity.openFullscreen(articleId);
            }
        };

        final ImageButton openButton;
        final ImageButton mobilizeButton;
        final ImageButton shareButton;
        final ImageButton commentsButton;
        final ImageButton fullscreenButton;
        final ViewGroup articleContainer;
        final ViewGroup contentContainer;
        final ImageView favicon;
        final ImageView faviconInTitleLine;
        final TextView titleView;
        final ImageView starView;
        final ImageView starInStatusLine;
        final TextView feedTitleView;
        final ImageView statusDot;
        final TextView dateView;
        final ImageView collapseButton;
        final ViewGroup statusLine;
        final ViewGroup mediaContainer;
        final View buttonsContainer;
        final ImageButton moreButton;
        final ImageButton moreInStatusLine;
        final ImageView downloadButton;
        final ProgressBar downloadProgress;

        /**
         * Time of the last accepted toggle, used by toggleExpanded to ignore quick repeats.
         */
        long lastClickTime;

        GestureDetector gestureDetector;

        /**
         * Filled in bindEnclosure from the cursor's enclosure columns.
         */
        String mediaFileName;
        String enclosureUrl;
        String enclosureType;
        long enclosureLength;

        /**
         * Rebound on every bind; position is the adapter position used for scrolling and
         * expansion.
         */
        long articleId;
        int position;
        String guid;

        String mediaUrl;
        /**
         * True only for an enclosure with a known type that is not an image.
         */
        boolean hasMedia;
        long mediaLength;

        boolean hasComments;
        String commentsUrl;
        long feedId;
        String feedlyId;
        boolean read;
        boolean starred;
        boolean expanded;
        long pubDate;

        /**
         * Created lazily by ensureWebView and kept for the life of the row view. webPaused records
         * onSizeChanged's last pause or resume.
         */
        WebView webView;
        boolean webPaused;
        String link;
        String relatedLink;

        CharSequence titleText;
        /**
         * The article HTML after bindArticle's placeholder or embedded-object stripping;
         * loadWebContent and the share and source actions use it.
         */
        CharSequence contentText;
        String author;

        WeakReference<ScrollListReaderActivity> activityRef;

        public ArticleItemView(Context context, ScrollListReaderActivity readerActivity) {
            super(context);
            activityRef = new WeakReference<>(readerActivity);

            // Inflates the row layout into this view, then finds the child views and wires their
            // listeners.
            LayoutInflater.from(context).inflate(R.layout.reader_view_item, this);

            this.favicon = findViewById(R.id.favicon);
            this.faviconInTitleLine = findViewById(R.id.favicon_in_title_line);

            this.titleView = findViewById(R.id.reader_view_item_title);
            // The title uses a serif face when the serif setting is on.
            if (Settings.isUseSerifFont(context)) {
                this.titleView.setTypeface(Typeface.SERIF);
            }
            // Star clicks go through the activity's starClickListener, which finds this row
            // through the tag.
            this.starView = findViewById(R.id.star);
            this.starView.setTag(this);
            this.starView.setVisibility(View.GONE);
            this.starView.setOnClickListener(readerActivity.starClickListener);
            this.starInStatusLine = findViewById(R.id.star_in_status_line);
            this.starInStatusLine.setTag(this);
            this.starInStatusLine.setOnClickListener(readerActivity.starClickListener);
            this.feedTitleView = findViewById(R.id.feed_title);
            this.statusDot = findViewById(R.id.status_dot);
            this.dateView = findViewById(R.id.reader_view_item_date);

            this.statusLine = findViewById(R.id.status_line);

            this.buttonsContainer = findViewById(R.id.buttons);
            // Adds tooltips to every child of the button bar.
            TooltipUtils.attachTooltipsToChildren((ViewGroup) this.buttonsContainer);

            this.openButton = findViewById(R.id.button_open);
            this.openButton.setOnClickListener(openListener);

            this.mobilizeButton = findViewById(R.id.button_mobilize);
            this.mobilizeButton.setOnClickListener(mobilizeListener);

            this.shareButton = findViewById(R.id.button_share);
            this.shareButton.setOnClickListener(shareListener);

            this.commentsButton = findViewById(R.id.button_comments);
            this.commentsButton.setOnClickListener(commentsListener);

            this.fullscreenButton = findViewById(R.id.button_fullscreen);
            this.fullscreenButton.setOnClickListener(fullscreenListener);

            this.articleContainer = findViewById(R.id.container_article);
            this.contentContainer = findViewById(R.id.reader_view_item_content);
            this.collapseButton = findViewById(R.id.collapse_button);
            TintColors.applyDefaultTint(this.collapseButton);
            this.collapseButton.setOnClickListener(v -> onCollapseClicked(v));

            this.mediaContainer = findViewById(R.id.media);

            this.moreButton = findViewById(R.id.button_more);
            this.moreButton.setOnClickListener(v -> onMoreClicked(v));

            this.moreInStatusLine = findViewById(R.id.more_in_status_line);
            this.moreInStatusLine.setOnClickListener(v -> onMoreStatusClicked(v));

            ImageButton pocketButton = findViewById(R.id.button_save_to_pocket);
            pocketButton.setOnClickListener(v -> onPocketClicked(v));

            this.downloadButton = findViewById(R.id.button_download);
            this.downloadButton.setOnClickListener(v -> onDownloadClicked(v));
            this.downloadProgress = findViewById(R.id.download_progress);
            // In the light theme, the progress bar's background uses the theme's light text color.
            if (!readerActivity.darkTheme) {
                this.downloadProgress.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeColors.current().lightText));
            }

            TintColors.applyDefaultTints(this.moreButton, this.moreInStatusLine, this.openButton, this.mobilizeButton, this.fullscreenButton, shareButton, commentsButton, pocketButton, this.starView, this.starInStatusLine);

            // Double taps on the row or on its WebView go through this detector to toggleExpanded.
            gestureDetector = new GestureDetector(getContext(), new DoubleTapListener());

            // Sets the status-line layout before the first bind.
            updateStatusLine();
        }

        private void onCollapseClicked(View v) {
            toggleExpanded(position);
        }

        /**
         * Both "more" buttons start a long click on the row, which opens its context menu through
         * the list.
         */
        private void onMoreClicked(View v) {
            performLongClick();
        }

        private void onMoreStatusClicked(View v) {
            performLongClick();
        }

        /**
         * Saves the article title and link through PocketSaver.
         */
        private void onPocketClicked(View v) {
            ScrollListReaderActivity activity = activityRef.get();
            if (activity != null) {
                activity.readItLater(titleText, link);
            }
        }

        private void onDownloadClicked(View v) {
            startDownload();
        }

        private void onDownloadStatusClicked(View v) {
            startDownload();
        }

        /**
         * Opens the downloaded file with the download's target intent; a failure is logged and
         * nothing else happens.
         */
        private void onOpenMediaClicked(DownloadItem status, View v) {
            try {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                activity.startActivity(status.targetIntent);
            } catch (Exception exception) {
                Log.e("ReaderActivity", "updateMedia: failed to open downloaded file", exception);
            }
        }

        /**
         * When the download is done, the download button passes its click to the media panel,
         * which opens the file.
         */
        private void onMediaContainerClicked(View v) {
            mediaContainer.performClick();
        }

        private void onDownloadRetryClicked(View v) {
            startDownload();
        }

        /**
         * Decides whether the row is expanded and sets up its views to match. The WebView is
         * reloaded only when needed, because the recycled view may already hold this article.
         */
        public void bindArticle(CharSequence content, boolean read, String guid) {
            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            this.guid = guid;
            // Compared before contentText is overwritten, so the WebView is not reloaded when the
            // same content is bound again.
            boolean sameContentText = content != null && content.equals(this.contentText);
            this.contentText = content;

            if (content == null) {

                // A null content shows a no-content paragraph colored for the theme.
                this.contentText = "<p style='color:" +
                        (activity.darkTheme ? ThemeColors.current().darkHex() : ThemeColors.current().lightHex()) +
                        "'>" + getContext().getString(R.string.no_content_article) + "</p>";
            } else if (!Settings.isAllowPlugins(getContext())) {
                // Unless plugins are allowed, embedded objects are removed before rendering.
                this.contentText = CommonUtil.removeEmbeddedObjects("" + this.contentText);
            }

            boolean expandOnOpen = activity.feedMeta != null ? activity.feedMeta.expandOnOpen : false;

            // A list with exactly one row expands it, unless the user collapsed it.
            if (activity.adapter.getCount() == 1 && !activity.collapsedItems.contains(this.guid)) {
                activity.expandedItems.add(this.guid);
            }

            // In two-pane mode, the row shown in the reader pane gets a translucent grey
            // background, darker in the dark theme; other rows stay transparent.
            int bgColor = activity.twoPane && guid.equals(activity.selectedGuid) ?
                    Color.parseColor(activity.darkTheme ? "#33545352" : "#33949392") :
                    Color.TRANSPARENT;

            setBackgroundColor(bgColor);

            // && binds tighter than ||: the row expands when expandOnOpen is on and the user has
            // not collapsed it, or when its guid is in expandedItems. A guid found in both
            // expandedItems and collapsedItems still expands.
            if (expandOnOpen && !activity.collapsedItems.contains(this.guid) || activity.expandedItems.contains(this.guid)) {

                this.expanded = true;
                activity.expandedItem = this;

                // The WebView is set up when the content changed, when there is no WebView yet, or
                // when it has no height. The content itself is loaded only when the WebView's tag
                // is not this guid; loadWebContent sets the tag.
                if (!sameContentText || this.webView == null || this.webView.getHeight() == 0) {
                    ensureWebView();
                    this.articleContainer.setVisibility(VISIBLE);
                    if (!this.guid.equals(this.webView.getTag())) {
                        loadWebContent();
                    }
                }

                // In two-pane mode the article shows in the pane, so the inline content and the
                // collapse button are hidden.
                this.articleContainer.setVisibility(!activity.twoPane ? View.VISIBLE : View.GONE);
                this.collapseButton.setVisibility(!activity.twoPane ? View.VISIBLE : View.GONE);

                if (activity.showActionButtons) {
                    expandButtons();
                } else {
                    collapseButtons();
                }

                if (this.mediaContainer != null && this.hasMedia) {
                    this.mediaContainer.setVisibility(View.VISIBLE);
                }
                // Expanded rows always use unread text colors, even when the article is read.
                TextColors.applyTextColors(activity.darkTheme, false, this.titleView, this.feedTitleView, this.dateView);
                this.moreButton.setVisibility(View.VISIBLE);
            } else {
                // A collapsed row takes text colors from its read flag and hides its content,
                // media, collapse and more controls.
                this.expanded = false;
                collapseButtons();
                this.articleContainer.setVisibility(GONE);
                if (this.mediaContainer != null) {
                    this.mediaContainer.setVisibility(View.GONE);
                }
                TextColors.applyTextColors(activity.darkTheme, read, this.titleView, this.feedTitleView, this.dateView);
                this.collapseButton.setVisibility(View.GONE);
                this.moreButton.setVisibility(View.GONE);
            }

            updateStatusLine();
            updateFavicons();
        }

        /**
         * Sets the date text. It is dimmed only when the row is read and collapsed, judged from
         * the read and expanded fields as they are at the time of the call.
         */
        public void setDateText(CharSequence dateText) {

            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            this.dateView.setText(dateText);
            if (activity.darkTheme) {
                int textColor = !read || expanded ?
                        ThemeColors.current().darkText :
                        ThemeColors.current().darkReadText;
                this.dateView.setTextColor(textColor);
            } else {
                int textColor = !read || expanded ?
                        ThemeColors.current().lightText :
                        ThemeColors.current().lightReadText;
                this.dateView.setTextColor(textColor);
            }
        }

        /**
         * The title size is set only when a nonzero titleFontSize is configured.
         */
        public void setTitleText(CharSequence titleText) {

            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            this.titleView.setText(titleText);
            if (activity.titleFontSize != 0) {
                this.titleView.setTextSize(activity.titleFontSize);
            }
        }

        /**
         * Opens the button bar to its content height, and only while action buttons are enabled;
         * collapseButtons closes it by setting the height to 0.
         */
        void expandButtons() {
            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (activity.showActionButtons) {

                ViewGroup.LayoutParams layoutParams = buttonsContainer.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                buttonsContainer.setLayoutParams(layoutParams);

            }
        }

        /**
         * Sets up the media panel from the download record for mediaUrl. With no record, the panel
         * opens the enclosure and the button starts a download. A finished or failed download with
         * a target intent opens the file, and one without lets the panel stream while the button
         * retries. A running download disables the panel and shows progress, which is
         * indeterminate while the size is 0 or unknown.
         */
        void updateMediaState() {

            DownloadItem status = MediaDownloadService.getDownload(mediaUrl);
            if (status == null) {
                mediaContainer.setOnClickListener(mediaClickListener);
                downloadButton.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.INVISIBLE);
                downloadButton.setImageResource(R.drawable.ic_download);
                downloadButton.setOnClickListener(v -> onDownloadStatusClicked(v));
                TintColors.applyDefaultTint(downloadButton);
            } else {
                if (status.finished || status.failed) {
                    downloadProgress.setVisibility(View.INVISIBLE);

                    if (status.targetIntent != null) {
                        downloadButton.setImageResource(R.drawable.ic_download_done);
                        TintColors.applyDefaultTint(downloadButton);
                        mediaContainer.setOnClickListener(v -> onOpenMediaClicked(status, v));
                        downloadButton.setOnClickListener(v -> onMediaContainerClicked(v));
                    } else {
                        // Nothing to open: fall back to streaming the enclosure
                        mediaContainer.setOnClickListener(mediaClickListener);
                        downloadButton.setOnClickListener(v -> onDownloadRetryClicked(v));
                    }
                    downloadButton.setVisibility(View.VISIBLE);
                } else {
                    mediaContainer.setOnClickListener(null);
                    downloadProgress.setVisibility(VISIBLE);
                    downloadButton.setVisibility(INVISIBLE);
                    if (status.size <= 0) {
                        downloadProgress.setIndeterminate(true);
                    } else {
                        downloadProgress.setIndeterminate(false);
                        // Determinate progress uses bytes: 2,500,000 of 10,000,000 shows a bar a
                        // quarter full.
                        downloadProgress.setMax((int) status.size);
                        downloadProgress.setProgress((int) status.downloaded);
                    }
                }
            }
        }

        /**
         * Fades the favicons of read collapsed rows to alpha 64 out of 255 over a lighter
         * background, and shows the cached icon for the row's feed. It never fetches; a row with
         * no cached icon shows the placeholder.
         */
        void updateFavicons() {

            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            int alpha = !read || expanded ? 255 : 64;

            int bg;
            if (activity.darkTheme) {
                bg = alpha != 255 ? R.drawable.ic_bg_white_25_pct_alpha : R.drawable.ic_bg_grey;
            } else {
                bg = alpha != 255 ? R.drawable.ic_bg_grey_25_pct_alpha : R.drawable.ic_bg_grey;
            }

            favicon.setImageAlpha(alpha);
            faviconInTitleLine.setImageAlpha(alpha);
            favicon.setBackgroundResource(bg);
            faviconInTitleLine.setBackgroundResource(bg);

            FeedInfo feedInfo = activity.feedInfos.get(feedId);
            Bitmap bitmap = feedInfo == null ? null : FaviconCache.getCachedIcon(activity, feedInfo.url);
            if (bitmap == null) {
                favicon.setImageResource(R.drawable.placeholder_icon);
                faviconInTitleLine.setImageResource(R.drawable.placeholder_icon);
            } else {
                favicon.setImageBitmap(bitmap);
                faviconInTitleLine.setImageBitmap(bitmap);
            }
        }

        /**
         * Reads the enclosure columns and, when there is an enclosure url, fills the media panel's
         * label and click handling. Without one, the panel is hidden.
         */
        @SuppressLint("Range")
        void bindEnclosure(Cursor cursor) {
            this.enclosureUrl = cursor.getString(cursor.getColumnIndex("enclosureUrl"));
            this.enclosureLength = cursor.getLong(cursor.getColumnIndex("enclosureLength"));
            this.enclosureType = cursor.getString(cursor.getColumnIndex("enclosureType"));

            if (this.enclosureUrl != null && this.enclosureUrl.length() > 0) {
                ScrollListReaderActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                this.mediaUrl = this.enclosureUrl;
                Uri enclosureUri = Uri.parse(this.enclosureUrl);

                // Image enclosures are not treated as media; loadWebContent may show them inline
                // instead.
                this.hasMedia = this.enclosureType != null && !this.enclosureType.startsWith("image");
                this.mediaLength = this.enclosureLength;
                // The local file name is the url's last path segment.
                this.mediaFileName = enclosureUri.getLastPathSegment();

                // replace changes every "m4v" in the name, not only the ending: "m4v-show.m4v"
                // becomes "mp4-show.mp4".
                if (this.mediaFileName != null && this.mediaFileName.endsWith("m4v")) {
                    this.mediaFileName = this.mediaFileName.replace("m4v", "mp4");
                }

                File downloadsDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);

                File file = this.mediaFileName == null ? null : new File(downloadsDirectory, this.mediaFileName);
                // "[cached]" is shown for a non-empty file in the Download folder that is at least
                // half the declared length. For a declared 10,000,000 bytes, a 5,000,000-byte file
                // qualifies. With a declared length of 0, any non-empty file qualifies.
                boolean fileAvailable = this.mediaFileName != null &&
                        file.exists() && file.length() > 0 &&
                        (file.length() >= this.mediaLength / 2);

                String title;

                // The label is HTML: the media-file text, the type in italics, the formatted size
                // when known, "[cached]" when the file is present, and the file name on its own
                // line.
                title = getResources().getString(R.string.media_file);

                if (this.enclosureType != null) {
                    title += " <i>(" + this.enclosureType + ")</i>";
                }

                if (this.mediaLength > 0) {
                    title += " " + CommonUtil.formatFileSize(this.mediaLength);
                }

                if (fileAvailable) {
                    title += " [cached]";
                }

                if (this.mediaFileName != null) {
                    title += "<br/>" + this.mediaFileName;
                }

                TextView titleView = mediaContainer.findViewById(R.id.media_title);

                titleView.setText(Html.fromHtml(title));
                // The label uses the reader's font size in scaled pixels.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.fontSize);

                // This listener may be replaced right away by updateMediaState, depending on the
                // download record.
                mediaContainer.setOnClickListener(this.mediaClickListener);

                updateMediaState();
            } else {
                this.hasMedia = false;
                this.mediaContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the status-line layout. Favicons appear only when rows can come from several feeds
         * (no single feed, or the starred view). In compressed mode, collapsed rows show the
         * favicon in the title line and expanded rows show the full status line.
         */
        void updateStatusLine() {

            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            boolean multipleFeeds = activity.feedUrl == null || activity.starredView;

            if (activity.compressedTitles) {
                this.statusLine.setVisibility(this.expanded ? View.VISIBLE : View.GONE);
                this.faviconInTitleLine.setVisibility(multipleFeeds && !this.expanded ? View.VISIBLE : View.GONE);
                this.favicon.setVisibility(multipleFeeds && this.expanded ? View.VISIBLE : View.GONE);
            } else {
                this.statusLine.setVisibility(View.VISIBLE);
                this.faviconInTitleLine.setVisibility(View.GONE);
                this.favicon.setVisibility(multipleFeeds ? View.VISIBLE : View.GONE);
            }

            // The status-line "more" icon appears only on expanded rows whose button bar is
            // hidden.
            this.moreInStatusLine.setVisibility(expanded && !activity.showActionButtons ? View.VISIBLE : View.GONE);

            // The dot is tinted by read state for read collapsed rows and green otherwise.
            if (!expanded && read) {
                TintColors.applyTint(statusDot, read);
            } else {
                TintColors.applyTintResource(statusDot, R.color.green_dot_color);
            }

            // When the "more" icon is visible, the end padding is dropped so the icon sits at the
            // edge; otherwise the end padding copies the start padding.
            ViewGroup layout = (ViewGroup) moreInStatusLine.getParent();
            layout.setPaddingRelative(
                    layout.getPaddingStart(),
                    layout.getPaddingTop(),
                    moreInStatusLine.getVisibility() == VISIBLE ? 0 : layout.getPaddingStart(),
                    layout.getPaddingBottom()
            );
        }

        /**
         * Expands or collapses the row. Expanding loads the WebView, records the guid in
         * expandedItems and marks the article read, then sends it to the reader pane. Collapsing
         * moves the guid to collapsedItems.
         */
        public void toggleExpanded(int itemPosition) {

            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // A call within 500 ms of the last accepted one is ignored, and lastClickTime moves
            // only when a call is accepted: toggles at 0, 300 and 600 ms take effect at 0 and 600.
            if (now - lastClickTime < 500) {
                return;
            }
            lastClickTime = now;
            if (!this.expanded) {
                this.expanded = true;
                activity.expandedItem = this;

                // ensureWebView must run before the tag check below, which needs a WebView.
                ensureWebView();

                expandButtons();

                this.articleContainer.setVisibility(VISIBLE);

                if (!this.guid.equals(this.webView.getTag())) {
                    loadWebContent();
                }

                this.webView.requestFocus();

                // In single-expand mode, other rows close on the rebind caused by clearing the
                // set, and this position is recorded for handleBack.
                if (activity.singleExpand) {
                    activity.expandedItems.clear();
                    activity.adapter.notifyDataSetChanged();
                    activity.expandedPosition = itemPosition;
                }

                activity.expandedItems.add(this.guid);

                activity.collapsedItems.remove(this.guid);

                // Expanding or collapsing both mark the article read; markRead does nothing in the
                // starred view.
                activity.markRead(articleId, feedlyId);

                TintColors.applyDefaultTints(starView, starInStatusLine);

                if (this.mediaContainer != null && this.hasMedia) {
                    this.mediaContainer.setVisibility(View.VISIBLE);
                }

                if (activity.compressedTitles) {
                    statusLine.setVisibility(View.VISIBLE);
                }

                titleView.setTextColor(activity.darkTheme ? ThemeColors.current().darkText : ThemeColors.current().lightText);
                feedTitleView.setTextColor(activity.darkTheme ? ThemeColors.current().darkText : ThemeColors.current().lightText);
                collapseButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);

                // In two-pane mode a new reader fragment is loaded. Otherwise showItemInReader is
                // called, which does something only while a readerFragment exists.
                if (activity.twoPane) {
                    loadReaderFragment();
                } else {
                    activity.showItemInReader(position);
                }
            } else {
                this.expanded = false;
                activity.expandedItem = null;

                this.collapseButtons();
                this.articleContainer.setVisibility(GONE);

                // Collapsing clears expandedPosition, so handleBack will finish the activity next
                // time.
                activity.expandedItems.remove(this.guid);
                activity.expandedPosition = -1;

                activity.collapsedItems.add(this.guid);

                activity.markRead(articleId, feedlyId);

                TintColors.applyTints(read, starView, starInStatusLine);

                if (this.mediaContainer != null) {
                    this.mediaContainer.setVisibility(View.GONE);
                    Log.d("ReaderActivity", "Setting mMedia to GONE");
                }

                if (activity.compressedTitles) {
                    statusLine.setVisibility(View.GONE);
                }

                // If collapsing left the row's top above the list, run() is posted to scroll it
                // back into view after layout.
                if (getTop() < 0) {
                    post(this);
                }

                collapseButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
            }
        }

        /**
         * The activity's feed url is used, unless the view is starred or there is none; then the
         * row's feed url is looked up in feedInfos, and null is returned when the feed is unknown.
         */
        String getFeedUrl() {

            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            if (!activity.starredView && activity.feedUrl != null) {
                return activity.feedUrl;
            }

            FeedInfo feedInfo = activity.feedInfos.get(this.feedId);
            return feedInfo != null ? feedInfo.url : null;
        }

        void collapseButtons() {
            ViewGroup.LayoutParams layoutParams = buttonsContainer.getLayoutParams();
            layoutParams.height = 0;
            buttonsContainer.setLayoutParams(layoutParams);
        }

        /**
         * Creates the row's WebView once and registers it in the activity's webViews. The
         * WebViewClient is set again on each call, because the recycled row may now show an
         * article from another feed.
         */
        void ensureWebView() {

            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (this.webView == null) {
                this.webView = new WebView(getContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                this.webView.setLayoutParams(layoutParams);
                this.webView.setOnTouchListener(this);
                // Content is taken from the cache when possible; the WebView has no vertical
                // scrollbar and a transparent background, since the list does the scrolling.
                this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                this.webView.setBackgroundColor(getContext().getColor(android.R.color.transparent));

                this.webView.setVerticalScrollBarEnabled(false);

                CommonUtil.applyFontSize(activity.fontSize, this.webView);
                this.contentContainer.addView(this.webView);

                activity.webViews.add(this.webView);
            }

            this.webView.setWebViewClient(new PageWebViewClient(getFeedUrl(), this));
        }

        /**
         * Pauses the WebView through reflection when the row shrinks while collapsed, and resumes
         * it when the row grows while expanded. A failed reflective call is ignored and leaves
         * webPaused unchanged.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (this.webView != null) {
                if (h < oldh) {
                    if (!this.expanded) {
                        try {
                            Method method = this.webView.getClass().getMethod("onPause");
                            method.invoke(this.webView);
                            this.webPaused = true;
                        } catch (Exception ignored) {
                        }
                    }
                } else if (h > oldh) {
                    if (this.expanded) {
                        try {
                            Method method = this.webView.getClass().getMethod("onResume");
                            method.invoke(this.webView);
                            this.webPaused = false;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        /**
         * Touches on the WebView go to the double-tap detector; its return value decides whether
         * the WebView still gets the event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                super.onDoubleTap(e);
                // A double tap toggles the row, subject to the 500 ms guard in toggleExpanded.
                toggleExpanded(position);
                return true;
            }
        }

        /**
         * Runs after a collapse and scrolls the row back into the list, with its top clamped to 0
         * or below.
         */
        @Override
        public void run() {
            scrollToPosition(position, Math.max(getTop(), 0));
        }

        /**
         * Sends this row's article to a new reader fragment in the pane. The feed data comes from
         * the activity when it has a single feed; otherwise it is looked up by the row's feedId,
         * and the meta is loaded by feed url.
         */
        void loadReaderFragment() {
            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            FeedInfo feedInfo = activity.feedInfo != null ? activity.feedInfo : activity.feedInfos.get(feedId);
            // The activity's meta is kept when it exists or when the row's feed is unknown; only
            // otherwise is the meta loaded by the row's feed url.
            FeedMeta feedMeta = activity.feedMeta != null || feedInfo == null ? activity.feedMeta : FeedMeta.loadMeta(getContext(), feedInfo.url);

            String feedUrl = activity.feedUrl != null && !activity.starredView ? activity.feedUrl : feedInfo.url;

            // selectedGuid is set first, so the next rebind tints this row.
            activity.selectedGuid = this.guid;
            if (activity.twoPane) {
                var readerFragment = ItemDetailsFragment.newInstance(activity.fragmentCallback);
                activity.readerFragment = readerFragment;
                readerFragment.setItemData(
                        author, contentText,
                        feedInfo, feedMeta, activity.scaleImages,
                        activity.darkTheme, enclosureUrl,
                        enclosureType, articleId,
                        feedlyId, feedUrl
                );
                activity.getFragmentManager().beginTransaction()
                        .setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.fragment_container, readerFragment)
                        .commit();
            } else {
                activity.readerFragment.setItemData(
                        author, contentText,
                        feedInfo, feedMeta, activity.scaleImages,
                        activity.darkTheme, enclosureUrl,
                        enclosureType, articleId,
                        feedlyId, feedUrl
                );
            }
        }

        /**
         * Scrolls the list to position. With the scroll-to-top setting, and not in two-pane mode,
         * the row goes 5 px below the top, smoothly when it is below that point and by jumping
         * otherwise. Without the setting, the offset is kept but capped at half the list height
         * minus 5: in a 1000 px list, top 700 becomes 495 and top 300 stays 300.
         */
        void scrollToPosition(int position, int top) {

            var activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (Settings.isScrollToTopOnExpand(getContext()) && !activity.twoPane) {
                if (getTop() >= top) {
                    activity.listView.smoothScrollToPositionFromTop(position, 5);
                } else {
                    activity.listView.setSelectionFromTop(position, 5);
                }
            } else {
                if (top > activity.listView.getHeight() / 2) {
                    activity.listView.setSelectionFromTop(position, activity.listView.getHeight() / 2 - 5);
                } else {
                    activity.listView.setSelectionFromTop(position, top);
                }
            }
        }

        /**
         * Swaps the button for the progress bar at once; the activity then checks storage
         * permission and starts the download.
         */
        void startDownload() {

            var activity = activityRef.get();

            downloadButton.setVisibility(INVISIBLE);
            downloadProgress.setVisibility(VISIBLE);

            activity.startMediaDownload(enclosureUrl, enclosureLength, mediaFileName);
        }

        /**
         * Builds the HTML page for the WebView from contentText, adding the body tag from
         * CommonUtil.buildBodyTag and the author line, then loads it with no base url.
         */
        void loadWebContent() {
            ScrollListReaderActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            String content = contentText.toString();

            Collection<String> srcList = CommonUtil.extractImageSources(content);
            // When the content has no images and the enclosure is an image, the enclosure is shown
            // inline at the top.
            if (srcList.isEmpty() && enclosureUrl != null && enclosureType != null) {
                if (enclosureType.startsWith("image")) {
                    content = "<p><img src='" + enclosureUrl + "'/></p>" + content;
                }
            }

            // Fixed width and height styles are stripped and the style head is added, so images
            // can scale to the row.
            if (activity.scaleImages) {
                content = CommonUtil.removeHeightStyles(content);
                content = CommonUtil.removeWidthStyles(content);
            }

            String style = activity.scaleImages ? CommonUtil.getStyleHeadHtml() : null;

            StringBuilder html = new StringBuilder();
            html.append("<html>");
            String body = CommonUtil.buildBodyTag(activity, false);
            html.append(activity.scaleImages ? style + body : body);
            html.append(CommonUtil.buildSourceHtml(author, null));
            html.append(content);
            html.append("</body></html>");
            // The tag is set before loading, so bindArticle and toggleExpanded skip reloading the
            // same article.
            webView.setTag(guid);
            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
        }
    }

    /**
     * Installs the custom title view and decides the view type. It sets starredView and category,
     * which reloadCursor depends on, so it must run before the first load; onCreate calls it
     * before reloadCursor.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(R.layout.reader_title);

        // The custom view's parent is the action bar's Toolbar; its content insets are zeroed so
        // the title layout reaches the edges.
        var toolbar = (Toolbar) actionBar.getCustomView().getParent();
        toolbar.setContentInsetsAbsolute(0, 0);

        this.titleView = actionBar.getCustomView().findViewById(R.id.title);
        this.iconView = actionBar.getCustomView().findViewById(R.id.icon);

        var backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.back_button);
        TintColors.applyDefaultTint(backButton);

        backButton.setOnClickListener(this::onBackClicked);

        if ("starred:".equals(this.feedUrl)) {
            this.starredView = true;
        }

        if (feedUrl == null) {
            this.category = (CategoryInfo) getIntent().getSerializableExtra("category");
            if (category != null) {
                setTitle(category.name);
            }
        }

        // The feed icon is hidden in starred and category views, which have no single feed.
        if (this.starredView || category != null) {
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * Titles go to the custom action-bar text instead of the default title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Shows the bitmap scaled by BitmapDrawables and tints the icon background light grey in the
     * dark theme and white otherwise.
     */
    private void setIconBitmap(Bitmap bitmap) {
        iconView.setImageDrawable(BitmapDrawables.createScaledDrawable(this, bitmap, 22));
        iconView.setBackgroundTintList(ColorStateList.valueOf(darkTheme ? Color.LTGRAY : Color.WHITE));
    }

    /**
     * The starred view loads through StarredLoadTask. Other views refresh the feed icon and run
     * CursorLoadTask.
     */
    void reloadCursor() {
        if (starredView) {
            new StarredLoadTask(this).execute();
        } else {
            loadFeedIcon();
            new CursorLoadTask(this).execute();
        }
    }

    /**
     * Sends the row at position to the reader pane, and only when a pane fragment exists and the
     * row is in range. In two-pane mode with nothing expanded, the row's guid is added to
     * expandedItems so its row is marked.
     */
    @SuppressLint("Range")
    void showItemInReader(int position) {
        if (readerFragment != null && adapter.getCount() > position) {

            // getItem moves the adapter's cursor to position and returns it, so the reads below
            // come from that row.
            Cursor cursor = (Cursor) adapter.getItem(position);
            String guid = cursor.getString(cursor.getColumnIndex("guid"));
            if (twoPane && expandedItems.size() == 0) {
                this.expandedItems.add(guid);
            }

            selectedGuid = guid;

            String author = cursor.getString(cursor.getColumnIndex("author"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            String enclosureUrl = cursor.getString(cursor.getColumnIndex("enclosureUrl"));
            String enclosureType = cursor.getString(cursor.getColumnIndex("enclosureType"));
            long feedId = cursor.getLong(cursor.getColumnIndex("feedId"));

            FeedInfo feedInfo = this.feedInfo == null ? feedInfos.get(feedId) : this.feedInfo;
            // The row's own feed url is used in the starred view or when the activity has no
            // single feed; otherwise the activity's feedUrl is used.
            String feedUrl = starredView || this.feedUrl == null ? (feedInfo != null ? feedInfo.url : null) : this.feedUrl;
            FeedMeta feedMeta = FeedMeta.loadMeta(getApplicationContext(), feedUrl);
            long articleId = cursor.getLong(cursor.getColumnIndex("_id"));
            String feedlyId = cursor.getString(cursor.getColumnIndex("feedlyId"));

            // As in bindArticle, embedded objects are stripped unless plugins are allowed.
            if (content != null && !Settings.isAllowPlugins(getApplicationContext())) {
                content = CommonUtil.removeEmbeddedObjects(content);
            }

            readerFragment.setItemData(author, content, feedInfo, feedMeta, scaleImages, darkTheme, enclosureUrl, enclosureType, articleId, feedlyId, feedUrl);
        }
    }

    /**
     * Marks every article in the current scope read. The cache is cleared so rows take their flags
     * from the reloaded cursor, and queued Feedly ids are dropped, so onPause will not send them.
     * With Feedly sync, the matching feeds are marked read there. The activity closes afterwards
     * when the corresponding setting is on.
     */
    void markAllRead() {

        ArticleStateCache.clear();
        pendingFeedlyIds.clear();

        new MarkAllTask(this).execute(MarkAllTask.READ);

        if (Settings.isFeedlySync(this)) {

            if (feedUrl != null && feedInfo != null) {
                FeedlyService.markFeedsRead(this, feedInfo.id);
            } else if (category != null && category.feeds != null && !category.isAllItems()) {
                // The category's feed ids are copied into an array in list order: feeds 4 and 9
                // give {4, 9}.
                long[] ids = new long[category.feeds.size()];
                Iterator<FeedInfo> iterator = category.feeds.iterator();
                int i = 0;
                while (iterator.hasNext()) {
                    ids[i] = iterator.next().id;
                    i++;
                }
                FeedlyService.markFeedsRead(this, ids);
            } else {
                FeedlyService.markFeedsRead(this);
            }
        }

        if (Settings.isMarkAllReadCloses(this)) {
            finish();
        }
    }

    /**
     * Clears the cache so the reload shows the store's flags, then sets the scope unread in the
     * background.
     */
    void markAllUnread() {
        ArticleStateCache.clear();
        new MarkAllTask(this).execute(MarkAllTask.UNREAD);
    }

    /**
     * Bulk update or delete over the current scope, on starredUri in the starred view and
     * articlesUri otherwise. The scope is this feed, a non-all-items category, or the whole uri.
     */
    static class MarkAllTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Operation codes passed as the task's single parameter.
         */
        static final int DELETE = 1;
        static final int READ = 2;
        static final int UNREAD = 3;

        WeakReference<ScrollListReaderActivity> activityRef;

        MarkAllTask(ScrollListReaderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @SuppressLint("Range")
        @Override
        protected Void doInBackground(Integer... params) {

            // The scope is read from the activity's fields on the background thread.
            var activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            var contentResolver = activity.getContentResolver();

            Uri uri = activity.starredView ? Provider.starredUri : Provider.articlesUri;

            String where = null;
            String[] args = null;

            // A single feed takes priority: "feedId=?" with its id. A regular category uses an IN
            // list of its feed ids. Otherwise the whole uri is affected.
            if (activity.feedInfo != null) {
                args = new String[]{activity.feedInfo.id + ""};
                where = "feedId=?";
            } else if (activity.category != null && !activity.category.isAllItems()) {
                where = buildFeedIdSelection(activity.category.feeds, activity.feedInfos);
            }

            switch (params[0]) {
                case UNREAD:
                    ContentValues values = new ContentValues();
                    values.put("isRead", 0);
                    // Only rows currently read are updated: for feed 7 the selection becomes
                    // "feedId=? AND isRead=1".
                    final String unreadWhere = "isRead=1";
                    if (where != null) {
                        where += " AND " + unreadWhere;
                    } else {
                        where = unreadWhere;
                    }
                    contentResolver.update(uri, values, where, args);
                    if (Settings.isFeedlySync(activity.getApplicationContext())) {
                        // With Feedly sync, the Feedly ids of at most the first 100 rows in the
                        // current cursor are passed to keepItemsUnread. They are read on the UI
                        // thread, which binds the list from the same cursor.
                        activity.runOnUiThread(() -> {
                            // onDestroy sets the adapter to null; in that case no ids are
                            // collected.
                            if (activity.adapter == null) {
                                return;
                            }
                            final int maxCount = Math.min(activity.adapter.getCount(), 100);
                            List<String> feedlyIds = new ArrayList<>();
                            for (int i = 0; i < maxCount; i++) {
                                Cursor cursor = activity.adapter.getCursor();
                                if (cursor.moveToPosition(i)) {
                                    String feedlyId = cursor.getString(cursor.getColumnIndex("feedlyId"));
                                    if (feedlyId != null) {
                                        feedlyIds.add(feedlyId);
                                    }
                                }
                            }
                            if (feedlyIds.size() > 0) {
                                FeedlyService.keepItemsUnread(activity.getApplicationContext(), feedlyIds.toArray(new String[feedlyIds.size()]));
                            }
                        });
                    }
                    break;
                case READ:
                    values = new ContentValues();
                    values.put("isRead", 1);
                    // Only unread rows are updated, which mirrors the UNREAD case.
                    final String readWhere = "isRead=0";
                    if (where != null) {
                        where += " AND " + readWhere;
                    } else {
                        where = readWhere;
                    }
                    contentResolver.update(uri, values, where, args);
                    break;
                case DELETE:
                    // Delete removes every row in scope, read or not.
                    contentResolver.delete(uri, where, args);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // The list reloads after the change unless the activity is finishing.
            if (!activity.isFinishing()) {
                activity.reloadCursor();
            }
        }

        @Override
        protected void onPreExecute() {
            var activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Returns a selection like "feedId IN (3, 5, 8)" for feeds 3, 5 and 8, and puts each feed into
     * feedInfos as a side effect. The ids are numbers, so no selection arguments are needed.
     */
    static String buildFeedIdSelection(List<FeedInfo> feeds, Map<Long, FeedInfo> feedInfos) {
        StringBuilder selection = new StringBuilder("feedId IN (");
        int count = 0;
        for (FeedInfo feed : feeds) {
            selection.append(feed.id);
            count++;
            if (count < feeds.size()) {
                selection.append(", ");
            }
            feedInfos.put(feed.id, feed);
        }
        selection.append(")");
        return selection.toString();
    }

    /**
     * Shares the article as HTML: the title as subject, and the content followed by a localized
     * "read source at" line with the link, converted to styled text. Any exception, such as no
     * chooser target, is swallowed.
     */
    public static void shareArticleHtml(Context context, CharSequence titleText, String articleUrl, CharSequence contentText) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, titleText + "");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(contentText + "<p>" +
                    String.format(context.getString(R.string.share_read_source_at),
                            "<a href='" + articleUrl + "'>" + articleUrl + "</a>")));
            intent.setType("text/html");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_article)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shares only the title and url as plain text; exceptions are swallowed.
     */
    public static void shareLink(Context context, CharSequence titleText, String articleUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, titleText + "");
            intent.putExtra(Intent.EXTRA_TEXT, articleUrl);
            intent.setType("text/plain");
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_link)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing in the starred view. The adapter is always notified, but the background write,
     * and with it the Feedly queueing, starts only when ArticleStateCache.markRead returns true.
     */
    void markRead(long articleId, String feedlyId) {
        if (starredView) {
            return;
        }

        adapter.notifyDataSetChanged();

        if (ArticleStateCache.markRead(articleId)) {
            new MarkReadTask(this, feedlyId).execute(articleId);
        }
    }

    /**
     * Marks unread rows read, starting from contextPosition (that row included), moving toward the
     * start when above is true and toward the end otherwise. Rows already read in the cache or the
     * cursor are skipped. The rows are walked on the UI thread, which binds the list from the same
     * cursor; store and Feedly updates go in one batch each in the background.
     */
    void markReadRelative(final boolean above) {
        new AsyncTask<Void, Void, Void>() {

            // Filled in onPreExecute on the UI thread and read in doInBackground, which AsyncTask
            // runs after onPreExecute has finished.
            final HashSet<Long> ids = new HashSet<>();
            final HashSet<String> feedlyIds = new HashSet<>();

            @Override
            protected Void doInBackground(Void... params) {
                // When no unread row was found, nothing is written.
                if (ids.size() > 0) {
                    Context context = getApplicationContext();
                    FeedItemStore feedItemStore = new FeedItemStore(context);
                    feedItemStore.markRead(ids.toArray(new Long[ids.size()]));
                    if (feedlyIds.size() > 0) {
                        FeedlyService.markItemsRead(context, feedlyIds.toArray(new String[feedlyIds.size()]));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                setProgressBarIndeterminateVisibility(false);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onPreExecute() {
                setProgressBarIndeterminateVisibility(true);
                Cursor cursor = adapter.getCursor();
                // If contextPosition is not a valid row, nothing is collected.
                if (cursor != null && cursor.moveToPosition(contextPosition)) {
                    int idColumn = cursor.getColumnIndex("_id");
                    int feedlyColumn = cursor.getColumnIndex("feedlyId");
                    int readColumn = cursor.getColumnIndex("isRead");
                    int count = 0;
                    do {
                        long id = cursor.getLong(idColumn);
                        ArticleStateCache.ArticleState state = ArticleStateCache.get(id);
                        // A row counts as read when the cache says read or the cursor says read; a
                        // cache entry saying unread does not override a read cursor row.
                        boolean read = state != null && Boolean.TRUE.equals(state.read) || cursor.getInt(readColumn) == 1;
                        if (!read) {
                            // The cache is marked at once, so the rebind in onPostExecute shows
                            // the rows read before the store is written.
                            ArticleStateCache.markRead(id);
                            ids.add(id);
                            String feedlyId = cursor.getString(feedlyColumn);
                            if (feedlyId != null) {
                                feedlyIds.add(feedlyId);
                            }
                        }
                        count++;
                    } while (count <= 5000 && (above ? cursor.moveToPrevious() : cursor.moveToNext()));
                }
            }
        }.execute();
    }

    /**
     * Does nothing in the starred view. If the Feedly id was still queued, dropping it from the
     * queue is enough. Otherwise FeedlyService.keepItemsUnread is called with it.
     */
    void markUnread(long articleId, String feedlyId) {
        if (starredView) {
            return;
        }
        // The cache is updated first, so the rebind below already shows the row unread.
        ArticleStateCache.setUnread(articleId);
        adapter.notifyDataSetChanged();
        new MarkUnreadTask(this).execute(articleId);
        if (feedlyId != null && !pendingFeedlyIds.remove(feedlyId)) {
            FeedlyService.keepItemsUnread(this, feedlyId);
        }
    }

    /**
     * Stores the request for a retry after the permission prompt, then checks write permission
     * with request code 0, the code that onRequestPermissionsResult checks. When permission is
     * granted, the download starts. When an explanation is needed, a dialog appears whose positive
     * button calls onClick.
     */
    private void startMediaDownload(String enclosureUrl, long enclosureLength, String mediaFileName) {
        this.pendingMediaUrl = enclosureUrl;
        this.pendingMediaLength = enclosureLength;
        this.pendingMediaFileName = mediaFileName;

        PermissionUtil.CheckStatus status = PermissionUtil.checkAndRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, false);
        if (status == PermissionUtil.CheckStatus.Granted) {
            MediaDownloadService.startDownload(getApplicationContext(), getIntent(), enclosureUrl, enclosureLength, mediaFileName);
        } else if (status == PermissionUtil.CheckStatus.NeedsExplanation) {
            PermissionUtil.showPermissionDialog(this, this, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window and action bar use it.
        this.darkTheme = Settings.isDarkTheme(this);
        setTheme(this.darkTheme ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);

        super.onCreate(savedInstanceState);

        // feedUrl must be read before setupActionBar, which derives starredView and category from
        // it.
        this.feedUrl = getIntent().getDataString();

        this.fromWidget = "widget".equals(getIntent().getStringExtra("source"));

        setupActionBar();

        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        setContentView(R.layout.scroll_list_reader);
        // setupSwipeRefresh needs the content view, so it follows setContentView.
        setupSwipeRefresh();

        this.showAbsoluteDates = Settings.isLongDates(this);
        this.displayMetrics = getResources().getDisplayMetrics();
        this.placeholderIcon = getResources().getDrawable(R.drawable.placeholder_icon);
        this.compressedTitles = Settings.isCompressedTitles(this);
        this.scaleImages = Settings.isScaleImages(this);
        // Single-expand mode is always on.
        this.singleExpand = true;

        this.adapter = new ArticleAdapter(this, null);
        this.listView = findViewById(android.R.id.list);
        this.listView.setAdapter(this.adapter);
        this.listView.setDrawSelectorOnTop(false);
        this.listView.setVerticalScrollBarEnabled(true);
        this.listView.setOnItemClickListener(this);

        this.listView.setOnCreateContextMenuListener(this);

        if (savedInstanceState != null) {
            // Restores the expansion sets and scroll position; restoredState makes the first
            // completed load apply the scroll once.
            this.expandedItems = (HashSet<String>) savedInstanceState.getSerializable("expandedItems");
            this.collapsedItems = (HashSet<String>) savedInstanceState.getSerializable("collapsedItems");
            this.lastSelectedPosition = savedInstanceState.getInt("lastSelectedPosition");
            this.lastSelectedY = savedInstanceState.getInt("lastSelectedY");

            this.restoredState = true;
        }

        // These settings are read before reloadCursor, so the first bind already uses them.
        this.fontSize = Settings.getFontSize(this);
        this.titleFontSize = Settings.getTitleFontSize(this);
        this.showActionButtons = Settings.isActionButtons(this);

        // The load finishes on the UI thread only after onCreate returns, so readerFragment,
        // created below, is in place when onPostExecute calls showItemInReader.
        reloadCursor();

        View readerPane = findViewById(R.id.fragment_container);
        if (readerPane != null) {

            readerFragment = ItemDetailsFragment.newInstance(fragmentCallback);

            // The reader pane shows only in landscape; in portrait the fragment is created but not
            // attached.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                readerPane.setVisibility(View.VISIBLE);
                twoPane = true;

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, readerFragment)
                        .commit();
            } else {
                readerPane.setVisibility(View.GONE);
            }
        }

        // Registers with the state cache, the preference listener and the download listener;
        // onDestroy unregisters all three.
        ArticleStateCache.register(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        MediaDownloadService.addListener(this);
    }

    /**
     * Shows or hides the reader pane on rotation without recreating the list. Landscape attaches
     * the fragment if needed, enables twoPane and resumes its WebView. Portrait hides the pane and
     * pauses it. The rebind at the end updates row tints and inline content visibility.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            var pane = findViewById(R.id.fragment_container);
            if (pane != null) {
                pane.setVisibility(View.VISIBLE);

                if (readerFragment == null) {
                    readerFragment = ItemDetailsFragment.newInstance(fragmentCallback);
                }

                if (!readerFragment.isAdded()) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, readerFragment);
                    transaction.commit();
                }

                twoPane = true;

                // When nothing is expanded but rows exist, the guid last shown in the pane is
                // marked expanded.
                if (expandedItems.size() == 0 && adapter.getCount() > 0) {
                    this.expandedItems.add(selectedGuid);
                }

                readerFragment.resumeWebView();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            var pane = findViewById(R.id.fragment_container);
            if (pane != null) {

                pane.setVisibility(View.GONE);
                if (readerFragment != null) {
                    readerFragment.pauseWebView();
                }
            }

            twoPane = false;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the title and link to PocketSaver; a login result may come back in onActivityResult.
     */
    void readItLater(CharSequence titleText, String link) {
        PocketSaver.save(this, titleText, link);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The expansion sets are always saved; the scroll position is saved only when the list has
        // rows on screen.
        outState.putSerializable("expandedItems", this.expandedItems);
        outState.putSerializable("collapsedItems", this.collapsedItems);
        if (listView.getChildCount() > 0) {
            outState.putInt("lastSelectedPosition", listView.getFirstVisiblePosition());
            outState.putInt("lastSelectedY", listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes every WebView paused in onPause.
        for (WebView webView : this.webViews) {
            CommonUtil.resumeWebView(webView);
        }
        if (openedFullscreen) {
            openedFullscreen = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Widgets for this feed are updated whenever the reader leaves the foreground.
        WidgetProvider.updateWidgetsForFeed(getApplicationContext(), feedUrl, true);

        // Queued Feedly ids go out in one call and the queue is cleared.
        if (this.pendingFeedlyIds.size() > 0) {
            Context context = getApplicationContext();
            FeedlyService.markItemsRead(context, this.pendingFeedlyIds.toArray(new String[this.pendingFeedlyIds.size()]));
            this.pendingFeedlyIds.clear();
        }

        for (WebView webView : this.webViews) {
            CommonUtil.pauseWebView(webView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each WebView has plugins, JavaScript and its client turned off, is detached from its
        // parent, and is then destroyed.
        for (WebView webView : this.webViews) {
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setWebViewClient(null);
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeAllViews();
            }
            webView.destroy();
        }

        // Fields are cleared after destruction; load tasks that finish later check isDestroyed and
        // isFinishing before touching them.
        this.webViews = null;
        this.listView = null;

        // closes the article cursor
        this.adapter.changeCursor(null);
        this.adapter = null;
        this.displayMetrics = null;

        this.feedInfos = null;
        this.contextItem = null;

        this.collapsedItems = null;

        this.handler = null;
        this.feedInfo = null;
        this.feedMeta = null;

        ArticleStateCache.unregister(this);

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        MediaDownloadService.removeListener(this);
    }

    /**
     * Records the row and position the menu belongs to, then hides entries that do not apply: the
     * read or unread entry that matches the current state, comments without a comments url, and
     * download without media. Expanded rows with the button bar hide entries the bar already
     * offers, and the starred view hides all read-state entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        this.contextPosition = info.position;

        getMenuInflater().inflate(R.menu.reader_context, menu);
        this.contextItem = (ArticleItemView) info.targetView;
        menu.setHeaderTitle(this.contextItem.titleView.getText());

        menu.findItem(R.id.toggle_star).setTitle(this.contextItem.starred ? R.string.remove_star : R.string.add_star);
        menu.findItem(R.id.mark_read).setVisible(!this.contextItem.read);
        menu.findItem(R.id.mark_unread).setVisible(this.contextItem.read);
        menu.findItem(R.id.view_comments).setVisible(this.contextItem.hasComments);
        if (!contextItem.hasMedia) {
            menu.findItem(R.id.download_media).setVisible(false);
        }

        if (contextItem.expanded && showActionButtons) {
            int[] ids = new int[]{
                    R.id.toggle_star, R.id.share_article, R.id.open_in_browser,
                    R.id.open_fullscreen, R.id.view_comments, R.id.read_it_later
            };
            for (int id : ids) menu.findItem(id).setVisible(false);
        }

        if (this.starredView) {
            menu.findItem(R.id.mark_read).setVisible(false);
            menu.findItem(R.id.mark_unread).setVisible(false);
            menu.findItem(R.id.mark_read_above).setVisible(false);
            menu.findItem(R.id.mark_read_below).setVisible(false);
        }
    }

    /**
     * Shows the raw article HTML in a dialog with a Copy button.
     */
    void viewSource(CharSequence title, CharSequence contentText) {
        Log.d("ReaderActivity", "viewSource: " + contentText);
        new AlertDialog.Builder(this)
                .setTitle(R.string.article_source)
                .setMessage(contentText)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(android.R.string.copy, (dialog, which) -> copyToClipboard(title, contentText, dialog, which))
                .create()
                .show();
    }

    /**
     * Copies the content as plain text labelled with the title, then confirms with a short toast.
     */
    private void copyToClipboard(CharSequence title, CharSequence contentText, DialogInterface dialog, int which) {
        var clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        var clipData = ClipData.newPlainText(title, contentText);
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog creation is delegated to DialogFactory with the theme flag.
        return DialogFactory.createDialog(this, id, darkTheme);
    }

    /**
     * Positive button of the permission explanation dialog: the request is made again, this time
     * with the explanation flag set.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PermissionUtil.checkAndRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);

        // Only request code 0, the code startMediaDownload uses, is handled. When permission is
        // granted, the stored download is retried; otherwise a toast reports it.
        if (code == 0 && results.length > 0) {
            if (results[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaDownload(pendingMediaUrl, pendingMediaLength, pendingMediaFileName);
            } else {
                Log.e("ReaderActivity", "Permission request to write to SD not granted");
                Toast.makeText(ScrollListReaderActivity.this, R.string.storage_permission_toast, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the credentials dialog filled with the saved username and password; the result comes
     * back through onSave or onCancel.
     */
    void showLoginDialog() {
        FeedMeta feedMeta = FeedMeta.loadMeta(this, feedUrl);
        CredentialsDialog.newInstance(this, feedMeta.getUsername(), feedMeta.getPassword(), darkTheme).show(getFragmentManager(), "dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful Pocket login result is handled.
        if (requestCode == PocketSaver.REQUEST_LOGIN && resultCode == RESULT_OK) {
            PocketSaver.handleResult(this, data);
        }
    }

    /**
     * Runs the chosen action on contextItem. Browser, web-light and copy actions use the link or
     * the related link, while share and read-it-later use only the link. Every item returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final String articleUrl = contextItem.link != null ? contextItem.link : contextItem.relatedLink;

        switch (item.getItemId()) {
            case R.id.toggle_star:
                toggleStar(contextItem);
                return true;
            case R.id.mark_read:
                markRead(contextItem.articleId, contextItem.feedlyId);
                return true;
            case R.id.mark_read_above:
                markReadRelative(true);
                return true;
            case R.id.mark_read_below:
                markReadRelative(false);
                return true;
            case R.id.mark_unread:
                markUnread(contextItem.articleId, contextItem.feedlyId);
                return true;
            case R.id.open_in_browser:
                if (articleUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl));
                    startActivity(intent);
                }
                return true;
            case R.id.open_mobilized_link:
                if (articleUrl != null) {
                    CommonUtil.openInWebLight(this, articleUrl);
                }
                return true;
            case R.id.read_it_later:
                readItLater(contextItem.titleText, contextItem.link);
                return true;
            case R.id.copy_link:
                if (articleUrl != null) {
                    CommonUtil.copyToClipboard(this, articleUrl);
                }
                return true;
            case R.id.share_article:
                shareArticleHtml(this, contextItem.titleText, contextItem.link, contextItem.contentText);
                return true;
            case R.id.share_link:
                shareLink(this, contextItem.titleText, contextItem.link);
                return true;
            case R.id.view_comments:
                String commentsUrl = contextItem.commentsUrl;
                if (commentsUrl != null) {
                    Intent commentsIntent = new Intent("com.valrebex.ACTION_VIEW_COMMENTS", Uri.parse(commentsUrl), this, PreviewFeedActivity.class);
                    startActivity(commentsIntent);
                }
                return true;
            case R.id.open_fullscreen:
                openFullscreen(contextItem.articleId);
                return true;
            case R.id.show_source:
                viewSource(contextItem.titleText, contextItem.contentText);
                return true;
            case R.id.delete:
                // A single row is deleted by id from the uri of the current view, then the list is
                // reloaded.
                Uri uri = this.starredView ? Provider.starredUri : Provider.articlesUri;
                getContentResolver().delete(ContentUris.withAppendedId(uri, contextItem.articleId), null, null);
                reloadCursor();
                return true;
            case R.id.download_media:
                startMediaDownload(contextItem.mediaUrl, contextItem.mediaLength, contextItem.mediaFileName);
                return true;
            default:
                return true;
        }
    }

    /**
     * Back collapses the expanded row when it is on screen in single-pane mode, and otherwise
     * finishes the activity. expandedPosition is set only by single-expand toggles.
     */
    private void handleBack() {
        // Collapse the expanded item first if it is on screen
        if (!twoPane && expandedPosition >= 0
                && listView.getFirstVisiblePosition() <= expandedPosition
                && listView.getLastVisiblePosition() >= expandedPosition) {
            expandedItem.toggleExpanded(expandedPosition);
            return;
        }
        finish();
    }

    /**
     * Passes the same scope the reader was opened with, feed url as data or the category extra,
     * along with the article id. openedFullscreen makes onResume rebind the list.
     */
    private void openFullscreen(long articleId) {

        Intent intent = new Intent(this, FullscreenReaderActivity.class);
        if (feedUrl != null) {
            intent.setData(Uri.parse(feedUrl));
        } else if (category != null) {
            intent.putExtra("category", category);
        }
        intent.putExtra("articleId", articleId);

        startActivity(intent);
        openedFullscreen = true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A tap on a row toggles it, subject to the 500 ms guard.
        if (adapterView == listView) {
            ((ArticleItemView) view).toggleExpanded(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scroll_list_reader_options, menu);
        // Mark-all-read and reload appear in the action bar when there is room.
        menu.findItem(R.id.mark_all_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.reload_feed).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Setting toggles rely on onSharedPreferenceChanged to apply them, except sort order and
        // read hiding, which reload at once. Every item returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                break;
            case R.id.reload_feed:
                reloadFeed();
                break;
            case R.id.toggle_status_line:
                Settings.setCompressedTitles(this, !Settings.isCompressedTitles(this));
                break;
            case R.id.toggle_buttons:
                Settings.setActionButtons(this, !Settings.isActionButtons(this));
                break;
            case R.id.mark_all_read:
                markAllRead();
                break;
            case R.id.mark_all_unread:
                markAllUnread();
                break;
            case R.id.toggle_sort:
                Settings.setSortReversed(this, !Settings.isSortReversed(this));
                if (!starredView) {
                    new CursorLoadTask(this).execute();
                } else {
                    new StarredLoadTask(this).execute();
                }
                break;
            case R.id.toggle_theme:
                Settings.setThemeDark(this, !Settings.isDarkTheme(this));
                break;
            case R.id.delete_articles:
                ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
                dialog.show(getFragmentManager(), "dialog_confirm_delete");
                // Deletion runs only after the confirmation dialog calls back.
                dialog.setOnConfirm(new Runnable() {
                    @Override
                    public void run() {
                        deleteArticles();
                    }
                });
                break;
            case R.id.show_read:
            case R.id.hide_read:
                // One setting backs both menu items, so either one flips it and reloads.
                Settings.setAutohideReadOnOpen(this, !Settings.isAutohideReadOnOpen(this));
                new CursorLoadTask(this).execute();
                break;
            case R.id.search:
                onSearchRequested();
                break;
            case R.id.reading_options:
                new TextOptionsDialog().show(getFragmentManager(), TextOptionsDialog.TAG);
                break;

        }
        return true;
    }

    void deleteArticles() {
        new MarkAllTask(this).execute(MarkAllTask.DELETE);
    }

    /**
     * Titles and icons follow the current settings and theme. The starred view hides the
     * read-state actions, and otherwise only the hide-read or show-read entry that matches the
     * setting is visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.toggle_buttons).setTitle(this.showActionButtons ? R.string.hide_buttons : R.string.show_buttons);
        menu.findItem(R.id.toggle_sort).setTitle(Settings.isSortReversed(this) ? R.string.new_first : R.string.old_first);
        menu.findItem(R.id.mark_all_read).setIcon(this.darkTheme ? R.drawable.ic_done_all_dark : R.drawable.ic_done_all);
        menu.findItem(R.id.reload_feed).setIcon(this.darkTheme ? R.drawable.ic_refresh_dark : R.drawable.ic_refresh);
        menu.findItem(R.id.toggle_theme).setVisible(!Settings.isThemeAutomatic(this));
        if (this.starredView) {
            menu.findItem(R.id.mark_all_read).setVisible(false);
            menu.findItem(R.id.mark_all_unread).setVisible(false);
            menu.findItem(R.id.hide_read).setVisible(false);
            menu.findItem(R.id.show_read).setVisible(false);
        } else {
            boolean hideRead = Settings.isAutohideReadOnOpen(this);
            menu.findItem(R.id.hide_read).setVisible(!hideRead);
            menu.findItem(R.id.show_read).setVisible(hideRead);
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Changing line spacing rebuilds the expanded row's page and re-renders the reader pane.
        if ("line_spacing".equals(key)) {
            if (!this.expandedItems.isEmpty() && expandedItem != null) {
                expandedItem.loadWebContent();
            }
            if (twoPane && readerFragment != null) {
                readerFragment.renderContent();
            }
        } else if ("font_size".equals(key)) {
            // Font size is applied to the open WebViews directly; the rebind resizes media labels.
            this.fontSize = Settings.getFontSize(this);
            if (!this.expandedItems.isEmpty() && this.expandedItem != null && this.expandedItem.webView != null) {
                CommonUtil.applyFontSize(this.fontSize, this.expandedItem.webView);
            }
            if (twoPane && readerFragment != null && readerFragment.webView != null) {
                CommonUtil.applyFontSize(this.fontSize, readerFragment.webView);
            }
            adapter.notifyDataSetChanged();
        } else if ("title_font_size".equals(key)) {
            this.titleFontSize = Settings.getTitleFontSize(this);
            adapter.notifyDataSetChanged();
        } else if ("compressed_titles".equals(key)) {
            this.compressedTitles = Settings.isCompressedTitles(this);
            adapter.notifyDataSetChanged();
        } else if ("action_buttons".equals(key)) {
            this.showActionButtons = Settings.isActionButtons(this);
            adapter.notifyDataSetChanged();
        } else if ("theme_dark".equals(key)) {
            // A theme change recreates the activity, since the theme is set only in onCreate.
            recreate();
        }
    }

    /**
     * Pulling the list calls reloadFeed, and FeedRefreshTask stops the spinner when it finishes.
     */
    void setupSwipeRefresh() {

        this.swipeRefresh = findViewById(R.id.swiperefresh);
        this.swipeRefresh.setOnRefreshListener(this::reloadFeed);
        SwipeRefreshStyler.style(this, this.swipeRefresh);
    }
}
