/*
 * Shows articles one per page in a fullscreen pager, and renders each page as HTML in its own
 * WebView. onCreate reads the intent, which carries a feed URL, the "starred:" marker or a
 * category, and sets up the cursor adapter and pager adapter. It then starts ArticleLoadTask,
 * which queries the content provider off the main thread and swaps the new cursor in from
 * onPostExecute. Selecting a page rebuilds currentArticle from the cursor, lets ArticleStateCache
 * override its read and starred flags, and marks the article read in the background. The drawer
 * buttons act on currentArticle, and feedsById is replaced after each load and read when binding
 * pages and starring.
 */
package com.valrebex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrebex.feedly.FeedlyService;

import pocket.PocketSaver;

import feed.store.ArticleStateCache;
import feed.store.FeedItemStore;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import theme.ThemeColors;

import app.feeds.FeedStore;
import app.feeds.TintColors;
import app.feeds.TooltipUtils;

/**
 * Hosts a fullscreen ViewPager for browsing articles.
 *
 */
public class FullscreenReaderActivity extends Activity implements SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener {

    /**
     * Intent data string: null when the screen is opened for a category, and exactly "starred:" in
     * starred mode.
     */
    String feedUrl;
    /**
     * Set by ArticleLoadTask when a single feed URL is given; stays null in starred or category
     * mode, or when the feed cannot be found.
     */
    FeedInfo feedInfo;
    CategoryInfo category;
    ViewPager viewPager;
    ArticleCursorAdapter cursorAdapter;
    ArticlePagerAdapter pagerAdapter;
    /**
     * True only when the intent data equals "starred:". It switches the provider URI and column
     * set, and changes how feed URLs and article ids are resolved.
     */
    boolean starredOnly;
    /**
     * Parsed from the "font_size" preference, default "16"; a non-numeric value makes
     * Integer.parseInt throw in onCreate.
     */
    int fontSize;
    boolean applyCustomStyle;
    /**
     * Replaced by the load task's map in onPostExecute. That map is filled only in starred or
     * category mode, so in single-feed mode it ends up empty.
     */
    Map<Long, FeedInfo> feedsById = new ConcurrentHashMap<Long, FeedInfo>();
    boolean showAbsoluteDates;
    DisplayMetrics displayMetrics;
    SlidingDrawer drawer;
    ImageView starButton;
    /**
     * Null until a page is selected; every drawer action returns early while it is null.
     */
    ArticleInfo currentArticle;
    /**
     * Row id of the selected page, with 0 meaning none. It is seeded from the intent's "articleId"
     * or the saved "selectedId", and used to reselect that page after a load.
     */
    long selectedArticleId;
    /**
     * Holds every WebView made by newView, so that onPause and onResume can reach each live page;
     * destroyItem drops views from it.
     */
    HashSet<WebView> webViews = new HashSet<WebView>();
    /**
     * Set in onCreate when state is being restored, and cleared by ArticleLoadTask before it
     * queries.
     */
    boolean pendingRestore;
    boolean darkTheme;

    /**
     * Only onPageSelected does any work; scroll callbacks are ignored.
     */
    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        @SuppressLint("Range")
        public void onPageSelected(int selectedIndex) {
            final Context appContext = FullscreenReaderActivity.this.getApplicationContext();
            // Takes the _id of the row at the selected index; the cursor is then moved there to
            // read its columns.
            selectedArticleId = cursorAdapter.getItemId(selectedIndex);
            Cursor currentCursor = cursorAdapter.getCursor();
            // Returns false for an index outside the cursor, for example on an empty result;
            // currentArticle then keeps its previous value.
            if (currentCursor.moveToPosition(selectedIndex)) {
                final long id = selectedArticleId;
                String title = currentCursor.getString(currentCursor.getColumnIndex("title"));
                String link = currentCursor.getString(currentCursor.getColumnIndex("link"));
                String content = currentCursor.getString(currentCursor.getColumnIndex("content"));
                final String feedlyId = currentCursor.getString(currentCursor.getColumnIndex("feedlyId"));
                long feedId = currentCursor.getLong(currentCursor.getColumnIndex("feedId"));
                currentArticle = new ArticleInfo(id, title, link, content, feedId, feedlyId);

                // The cache holds read and starred changes made since the cursor was queried, so
                // its values win. A null field falls back to the column, for example cache
                // read=true with isRead=0 gives read=true.
                ArticleStateCache.ArticleState state = ArticleStateCache.get(id);
                Boolean readState = null;
                Boolean starState = null;
                if (state != null) {
                    readState = state.read;
                    starState = state.starred;
                }

                currentArticle.read = readState != null ? readState : currentCursor.getInt(currentCursor.getColumnIndex("isRead")) == 1;
                currentArticle.starred = starState != null ? starState : (currentCursor.getInt(currentCursor.getColumnIndex("isStarred")) == 1);
                currentArticle.guid = currentCursor.getString(currentCursor.getColumnIndex("guid"));

                updateStarIcon();

                // Starred mode never marks articles read, and the database write starts only when
                // ArticleStateCache.markRead returns true for this id.
                if (!starredOnly && ArticleStateCache.markRead(id)) {
                    // mark item as read in the database and on Feedly
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Feedly is told only when the store reports exactly one updated row,
                            // and only for articles that carry a feedlyId.
                            int count = new FeedItemStore(appContext).markRead(id);
                            if (count == 1) {
                                if (feedlyId != null) {
                                    FeedlyService.markItemsRead(appContext, feedlyId);
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }
    };

    private void onStarClicked(View v) {
        toggleStar();
    }

    private void onOpenClicked(View v) {
        openInBrowser();
    }

    private void onMobilizeClicked(View v) {
        openMobilized();
    }

    private void onShareClicked(View view) {
        if (currentArticle != null)
            ScrollListReaderActivity.shareArticleHtml(this, currentArticle.title, currentArticle.link, currentArticle.content);
    }

    private void onReadLaterClicked(View v) {
        saveForLater();
    }

    /**
     * Does nothing without a current article; otherwise it updates the cache first, starts the
     * background write, then flips the local flag and icon.
     */
    private void toggleStar() {
        if (currentArticle == null)
            return;
        // The feed URL is taken from the intent, then from the loaded feed, then from the
        // article's own feed in feedsById. In starred mode the intent holds "starred:", so the URL
        // comes from the article's feed; a feed removed since leaves it null.
        String feedUrl = starredOnly ? null : this.feedUrl;
        if (feedUrl == null && this.feedInfo != null)
            feedUrl = this.feedInfo.url;
        if (feedUrl == null && feedsById.get(currentArticle.feedId) != null)
            feedUrl = feedsById.get(currentArticle.feedId).url;
        // The task is built from the current state before the flag flips, so star() or unstar() is
        // chosen from the state the user saw.
        StarToggleTask starTask = new StarToggleTask(getApplicationContext(), currentArticle, feedUrl, starredOnly);
        // Already starred means this click unstars: the cache entry is cleared and the unstar task
        // runs; otherwise the cache is set and the star task runs.
        if (currentArticle.starred) {
            ArticleStateCache.clearStarred(selectedArticleId);
            starTask.unstar();
        } else {
            ArticleStateCache.setStarred(selectedArticleId);
            starTask.star();
        }
        // The local flag flips after the task starts. The task reads only id, guid, feedId,
        // feedlyId and the URL, not this flag.
        currentArticle.starred = !currentArticle.starred;
        updateStarIcon();
    }

    /**
     * Does nothing while no article is selected. The tint is applied again because
     * setImageResource replaces the drawable.
     */
    private void updateStarIcon() {
        if (currentArticle != null) {
            starButton.setImageResource(currentArticle.starred ? R.drawable.ic_star_filled : R.drawable.ic_star_border);
            TintColors.applyDefaultTint(starButton);
        }
    }

    /**
     * Stores minimal information about an article
     */
    static class ArticleInfo {
        /**
         * guid, read and starred are not set by the constructor; onPageSelected fills them in
         * after building the object.
         */
        String title, link, content, guid, feedlyId;
        long id;
        long feedId;
        boolean read, starred;

        ArticleInfo(long id, String title, String link, String content, long feedId, String feedlyId) {
            this.title = title;
            this.link = link;
            this.content = content;
            this.id = id;
            this.feedId = feedId;
            this.feedlyId = feedlyId;
        }

    }

    /**
     * Writes one star change to the store and to Feedly off the main thread. An AsyncTask can run
     * only once, so a new task is needed for each toggle, and star() or unstar() picks the
     * direction.
     */
    static class StarToggleTask extends AsyncTask<Boolean, Void, Void> {

        final WeakReference<Context> contextRef;
        final ArticleInfo article;
        final String feedUrl;
        final boolean starredOnly;

        StarToggleTask(Context context, ArticleInfo article, String feedUrl, boolean starredOnly) {
            this.contextRef = new WeakReference<>(context);
            this.article = article;
            this.feedUrl = feedUrl;
            this.starredOnly = starredOnly;
        }

        void star() {
            execute(true);
        }
        void unstar() {
            execute(false);
        }

        @Override
        protected Void doInBackground(Boolean... star) {
            // The context is held weakly; once it has been collected, nothing is written.
            Context context = contextRef.get();
            if (context == null)
                return null;
            FeedItemStore store = new FeedItemStore(context);
            if (star[0]) {
                long id = article.id;
                // In starred mode the id is the starred row's, so the article is found by its guid
                // and feed.
                if (starredOnly) {
                    // Example: a starred-list row whose guid and feedId match article 42 in the
                    // articles table gives id 42, and that id is the one starred.
                    id = store.findArticleId(article.guid, article.feedId);
                }
                store.starItem(id, feedUrl);
                if (article.feedlyId != null) {
                    FeedlyService.markItemsSaved(context, article.feedlyId);
                }
            } else {
                // Unstarring goes by guid alone, so it needs no id lookup in either mode.
                store.unstarItem(article.guid);
                if (article.feedlyId != null)
                    FeedlyService.markItemsUnsaved(context, article.feedlyId);
            }
            return null;
        }

    }

    /**
     * Builds one article page: optional style head, body tag, title heading in the theme's read or
     * unread colour, page indicator, date, source, content and a bottom spacer. It then loads the
     * result with no base URL.
     */
    void loadArticleHtml(Context context,
                         WebView webView,
                         String content,
                         boolean read,
                         String author,
                         String title,
                         Date pubDate,
                         String feedTitle,
                         String enclosureUrl,
                         String enclosureType,
                         int pageIndex,
                         int pageCount) {

        // Null content becomes an empty string. Otherwise embedded objects are stripped unless
        // plugins are allowed in Settings.
        if (content == null)
            content = "";
        else {
            if (!Settings.isAllowPlugins(context))
                content = CommonUtil.removeEmbeddedObjects(content);
        }

        // embed image in content...
        if (CommonUtil.extractImageSources(content).isEmpty() && enclosureUrl != null && enclosureType != null && enclosureType.startsWith("image")) {
            // Only when the content has no image of its own and the enclosure type starts with
            // "image". The URL is HTML-encoded because it sits inside a single-quoted attribute.
            content = "<p><img src='" + TextUtils.htmlEncode(enclosureUrl) + "'/></p>" + content;
        }

        // The body tag comes first; the style head is inserted at index 0 later, so it still ends
        // up before the body.
        StringBuilder html = new StringBuilder(CommonUtil.buildBodyTag(context, true));
        boolean darkThemeActive = Settings.isDarkTheme(context);
        String color;
        // Four colours in all, chosen by theme and read state; read articles get the theme's read
        // colour.
        if (darkThemeActive)
            color = read ? ThemeColors.getInstance().darkReadColor() : ThemeColors.getInstance().darkUnreadColor();
        else
            color = read ? ThemeColors.getInstance().lightReadColor() : ThemeColors.getInstance().lightUnreadColor();
        // A transparent background lets the activity's themed background show through the page.
        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // applyCustomStyle comes from Settings.isScaleImages in onCreate; stripping width and
        // height styles lets the injected style control sizing.
        if (applyCustomStyle) {
            // inject custom style
            html.insert(0, CommonUtil.getStyleHeadHtml());
            // remove width and height style attributes
            content = CommonUtil.removeWidthStyles(CommonUtil.removeHeightStyles(content));
        }
        // A null title gives an empty heading, and any other title is HTML-encoded.
        html.append("<h3 style='margin-top:16px;color:").append(color).append(";'>").append(title == null ? "" : TextUtils.htmlEncode(title)).append("</h3>");
        // pageIndex is one-based: the third of ten rows arrives as 3 and 10.
        html.append(CommonUtil.buildPageIndicatorHtml(pageIndex, pageCount, darkThemeActive)).append(CommonUtil.buildDateHtml(pubDate, showAbsoluteDates, context)).append(CommonUtil.buildSourceHtml(author, feedTitle));
        html.append(content);
        html.append("<div style='height:40px;'/></body>");
        // With a null base URL, relative links in the content have no base to resolve against; the
        // page is loaded as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    /**
     * Our custom cursor adapter.
     */
    class ArticleCursorAdapter extends CursorAdapter {

        /**
         * autoRequery is false, and the cursor is swapped in later by ArticleLoadTask.
         */
        public ArticleCursorAdapter(Context context, Cursor c) {
            super(context, c, false);
        }

        /**
         * Resolves feed URLs in the same order as toggleStar, but without the feedInfo step. It
         * returns null in starred mode when the row's feed is not in feedsById.
         */
        private String getFeedUrl(Cursor cursor) {
            String feedUrl;
            if (starredOnly) {
                feedUrl = null;
            } else {
                feedUrl = FullscreenReaderActivity.this.feedUrl;
            }
            if (feedUrl == null) {
                long feedId = cursor.getLong(cursor.getColumnIndex("feedId"));
                FeedInfo feedInfo = FullscreenReaderActivity.this.feedsById.get(feedId);
                if (feedInfo != null)
                    feedUrl = feedInfo.url;
            }
            return feedUrl;
        }

        @SuppressLint("Range")
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Views always come from newView, so the cast holds.
            WebView webView = (WebView) view;
            long feedId = cursor.getLong(cursor.getColumnIndex("feedId"));

            FeedInfo feedInfo = FullscreenReaderActivity.this.feedInfo;
            String feedTitle;
            // In starred mode rows come from many feeds, so the feed is always looked up by the
            // row's feedId; an unknown feed gives a null title.
            if (starredOnly) {
                if (feedsById != null)
                    feedInfo = FullscreenReaderActivity.this.feedsById.get(feedId);
                feedTitle = feedInfo == null ? null : feedInfo.title;
            } else {

                // When feedInfo is unset (category mode, or before the load resolves the feed),
                // the row's feed is looked up. If it is missing, the page is left blank after
                // logging.
                if (feedInfo == null && feedsById != null) {
                    feedInfo = FullscreenReaderActivity.this.feedsById.get(feedId);
                    if (feedInfo == null) {
                        Log.e("MainApp", "FeedInfo is null!");
                        return;
                    }
                    feedTitle = feedInfo.title;
                } else {
                    feedTitle = feedInfo == null ? null : feedInfo.title;
                }
            }
            // As in onPageSelected, the cache's read flag overrides the row's isRead, so the title
            // colour matches the latest state.
            ArticleStateCache.ArticleState state = ArticleStateCache.get(cursor.getLong(cursor.getColumnIndex("_id")));
            Boolean read = (state != null) ? state.read : null;

            boolean articleRead;
            if (read != null) {
                articleRead = read;
            } else {
                articleRead = (cursor.getInt(cursor.getColumnIndex("isRead")) == 1);
            }
            loadArticleHtml(context, webView,
                    cursor.getString(cursor.getColumnIndex("content")),
                    articleRead,
                    cursor.getString(cursor.getColumnIndex("author")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    new Date(cursor.getLong(cursor.getColumnIndex("pubDate"))),
                    feedTitle,
                    cursor.getString(cursor.getColumnIndex("enclosureUrl")),
                    cursor.getString(cursor.getColumnIndex("enclosureType")),
                    cursor.getPosition() + 1,
                    cursor.getCount()
            );

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each page gets a fresh WebView that fills the pager, has pinch zoom without
            // on-screen controls and uses a client built with the row's feed URL. It is added to
            // webViews for pause and resume.
            WebView webView = new WebView(context);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            CommonUtil.applyFontSize(fontSize, webView);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setWebViewClient(new PageWebViewClient(getFeedUrl(cursor), null));
            webView.getSettings().setDisplayZoomControls(false);
            webViews.add(webView);
            return webView;
        }

    }

    /**
     * Builds the selection and a feed map in the background, runs the provider query, and hands
     * the cursor and map to the activity in onPostExecute on the main thread.
     */
    class ArticleLoadTask extends AsyncTask<String, Void, Cursor> {

        /**
         * Filled in the background and assigned to the activity only in onPostExecute.
         */
        Map<Long, FeedInfo> feedsById = new HashMap<>();

        @Override
        protected Cursor doInBackground(String... params) {
            Context context = FullscreenReaderActivity.this;

            String selectClause = null;
            String[] selectionArgs = null;
            boolean doRefresh = false;
            boolean autoHide = Settings.isAutohideReadOnOpen(context);

            // Starred or category mode. An all-items category or a null category adds no feed
            // filter; any other category limits rows to its feeds.
            if (starredOnly || feedUrl == null) {
                if (category != null) {
                    if (category.isAllItems()) {
                        for (FeedInfo feedInfo : FeedStore.getFeeds(context, null))
                            feedsById.put(feedInfo.id, feedInfo);
                    } else {
                        selectClause = FeedStore.buildFeedIdClause(category.feeds);
                        for (FeedInfo feedInfo : category.feeds)
                            feedsById.put(feedInfo.id, feedInfo);
                    }
                }
            } else {
                // Single-feed mode sets the activity's feedInfo. If no stored feed has this URL,
                // the feed is downloaded below.
                feedInfo = FeedStore.getFeedByUrl(context, feedUrl);
                if (feedInfo != null) {
                    selectClause = "feedId=?";
                    selectionArgs = new String[]{feedInfo.id + ""};
                } else {
                    // couldn't find the selected feed, download from server
                    doRefresh = true;
                }
            }

            // Starred rows can belong to any feed, so every stored feed goes into the map.
            if (starredOnly) {
                for (FeedInfo feedInfo : FeedStore.getFeeds(context, null)) {
                    feedsById.put(feedInfo.id, feedInfo);
                }
            }
            // Downloads the feed, records lastUpdated in its meta, and looks it up again. A failed
            // download, or a feed still missing, returns null, which leaves the pager empty.
            if (doRefresh) {
                // couldn't find the selected feed, download from server
                Feed feed = new Feed(feedUrl);
                feed.loadContent(false, context, CommonUtil.createHttpClient(context), true);
                if (!feed.isSuccess())
                    return null;
                FeedMeta meta = FeedMeta.loadMeta(context, feedUrl);
                meta.lastUpdated = System.currentTimeMillis();
                FeedMeta.saveMeta(context, feedUrl, meta);
                feedInfo = FeedStore.getFeedByUrl(context, feedUrl);
                if (feedInfo != null) {
                    selectClause = "feedId=?";
                    selectionArgs = new String[]{feedInfo.id + ""};
                } else {
                    // couldn't find the selected feed, give up
                    return null;
                }
            }
            // Example: "feedId=?" becomes "feedId=? AND (isRead=0)", and with no clause the
            // selection is just "isRead=0".
            if (autoHide) {
                String whereClause = "isRead=0";
                String appendWhere = selectClause != null ? (" AND (" + whereClause + ")") : whereClause;
                selectClause = selectClause != null ? selectClause + appendWhere : appendWhere;
            }
            pendingRestore = false;
            ContentResolver resolver = context.getContentResolver();
            // Starred mode uses the starred URI and columns. Rows are ordered newest first unless
            // Settings reverses the sort.
            return resolver.query(
                    starredOnly ? Provider.starredUri : Provider.articlesUri,
                    starredOnly ? ScrollListReaderActivity.ARTICLE_COLUMNS : FeedItemStore.columns,
                    selectClause,
                    selectionArgs,
                    "pubDate" + (Settings.isSortReversed(context) ? " ASC" : " DESC"));
        }

        @Override
        protected void onPostExecute(Cursor newCursor) {
            // The map and cursor are swapped in before the pager is notified, so pages built from
            // then on see both.
            FullscreenReaderActivity.this.feedsById = feedsById;
            cursorAdapter.swapCursor(newCursor);
            pagerAdapter.notifyDataSetChanged();
            // Looks for the remembered article. If it is found at index 2, the pager jumps there
            // and fires onPageSelected itself. If it is not found, selectedIndex stays -1, the
            // method returns, and currentArticle stays unset.
            if (selectedArticleId != 0) {
                int selectedIndex = -1;
                for (int i = 0, count = cursorAdapter.getCount(); i < count; i++) {
                    long itemId = cursorAdapter.getItemId(i);
                    if (itemId == selectedArticleId) {
                        Log.d("FullscreenCursorView", "setting current item: " + i);
                        viewPager.setCurrentItem(i, false);
                        selectedIndex = i;
                        break;
                    }
                }
                // the pager only reports a selection when the page changes, so page 0 is reported below
                if (selectedIndex != 0)
                    return;
            } else {
                // Without a remembered article the first page is shown; an empty or null result
                // returns with no current article.
                if (cursorAdapter.getCount() > 0)
                    viewPager.setCurrentItem(0, false);
                else
                    return;
            }
            // set current article info
            pageChangeListener.onPageSelected(0);
        }

    }

    void initViews() {
        // semi-transparent backdrop behind the drawer buttons
        findViewById(R.id.drawer_container).setBackgroundColor(darkTheme ? 0x80000000 : 0xD0FFFFFF);
        // Tooltips are attached to the drawer container's children, which hold the action buttons.
        TooltipUtils.attachTooltipsToChildren((ViewGroup) findViewById(R.id.drawer_container));
        starButton = (ImageView) findViewById(R.id.button_star);
        // The star button is kept in a field because updateStarIcon swaps its image on every
        // selection and toggle.
        starButton.setOnClickListener(v -> onStarClicked(v));

        ImageButton openButton = (ImageButton) findViewById(R.id.button_open);
        openButton.setOnClickListener(v -> onOpenClicked(v));

        ImageButton mobilizeButton = (ImageButton) findViewById(R.id.button_mobilize);
        mobilizeButton.setOnClickListener(v -> onMobilizeClicked(v));

        ImageButton shareButton = (ImageButton) findViewById(R.id.button_share);
        shareButton.setOnClickListener(v -> onShareClicked(v));

        ImageButton readItLaterButton = (ImageButton) findViewById(R.id.button_read_it_later);
        readItLaterButton.setOnClickListener(v -> onReadLaterClicked(v));

        // All five drawer buttons get the same default tint.
        TintColors.applyDefaultTints(starButton, openButton, mobilizeButton, shareButton, readItLaterButton);
    }

    /**
     * Opens the article through the Google transcoder URL, with the link URI-encoded as its u
     * parameter. A null link shows a toast instead.
     */
    void openMobilized() {
        if (currentArticle != null) {
            if (currentArticle.link != null) {
                String googleUrl = "http://www.google.com/gwt/n?u=" + Uri.encode(currentArticle.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleUrl));
                // The flag makes the started activity get cleared when the task is reset.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } else
                Toast.makeText(this, getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the raw link with ACTION_VIEW. A null link shows a toast, and Uri.parse is never
     * reached with null.
     */
    void openInBrowser() {
        if (currentArticle != null) {
            if (currentArticle.link != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentArticle.link));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(browserIntent);
            } else
                Toast.makeText(this, getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code checked in onActivityResult. Only RESULT_OK results are passed to PocketSaver.
     */
    static final int REQUEST_SAVE_FOR_LATER = PocketSaver.REQUEST_LOGIN;

    /**
     * Only the request code it shares with PocketSaver, with RESULT_OK, is passed on; every other
     * result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SAVE_FOR_LATER && resultCode == RESULT_OK) {
            PocketSaver.handleResult(FullscreenReaderActivity.this, data);
        }
    }

    /**
     * Sends the current title and link to PocketSaver. Its result may come back through
     * onActivityResult.
     */
    void saveForLater() {
        if (currentArticle == null)
            return;
        PocketSaver.save(this, currentArticle.title, currentArticle.link);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for it to take effect.
        darkTheme = Settings.isDarkTheme(this);
        setTheme(darkTheme ? R.style.MyMaterialTheme : R.style.MyMaterialThemeLight);
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.fullscreen_pager_view);
        feedUrl = getIntent().getDataString();
        // The equals check is written on the constant, so a null data string gives false.
        starredOnly = "starred:".equals(feedUrl);
        // A category is read only when there is no data string.
        if (feedUrl == null) {
            category = (CategoryInfo) getIntent().getSerializableExtra("category");
        }
        // The saved state overrides the intent's article id, so a recreated activity returns to
        // the page last shown.
        selectedArticleId = getIntent().getLongExtra("articleId", 0);
        if (savedInstanceState != null)
            selectedArticleId = savedInstanceState.getLong("selectedId");
        showAbsoluteDates = Settings.isLongDates(this);
        displayMetrics = getResources().getDisplayMetrics();
        fontSize = Integer.parseInt(CommonUtil.getPreferences(this).getString("font_size", "16"));
        applyCustomStyle = Settings.isScaleImages(this);
        drawer = (SlidingDrawer) findViewById(R.id.drawer);
        drawer.setOnDrawerCloseListener(this);
        drawer.setOnDrawerOpenListener(this);

        // The drawer's saved state is restored. The listener methods are called directly so the
        // handle icon matches, and each call writes the setting back.
        boolean drawerVisible = Settings.isDrawerVisible(this);
        if (drawerVisible) {
            drawer.open();
            onDrawerOpened();
        } else {
            drawer.close();
            onDrawerClosed();
        }
        // Must run after setContentView, because it looks up the drawer buttons by id.
        initViews();

        if (savedInstanceState != null)
            pendingRestore = true;
        // The adapter starts with a null cursor, so the pager shows no pages until the load
        // finishes.
        cursorAdapter = new ArticleCursorAdapter(this, null);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ArticlePagerAdapter(cursorAdapter);
        viewPager.setAdapter(pagerAdapter);
        // The listener is added before loading starts, so the selection made in onPostExecute
        // reaches it.
        viewPager.addOnPageChangeListener(pageChangeListener);
        new ArticleLoadTask().execute();
        // Registers with ArticleStateCache; onDestroy unregisters.
        ArticleStateCache.register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as "selectedId".
        outState.putLong("selectedId", selectedArticleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true, though no items are added to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
        }
        // No item is handled, so each selection returns false.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ArticleStateCache.unregister(this);
        // closes the article cursor
        cursorAdapter.changeCursor(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses every live page, including those the pager keeps off screen.
        for (WebView webView : webViews)
            CommonUtil.pauseWebView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (WebView webView : webViews)
            CommonUtil.resumeWebView(webView);
    }

    /**
     * Shows the expand icon on the handle and saves the closed state.
     */
    @Override
    public void onDrawerClosed() {
        Context ctx = getApplicationContext();
        ImageView handle = (ImageView) drawer.getHandle();
        handle.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_expand_less));
        TintColors.applyDefaultTint(handle);
        Settings.setDrawerVisible(ctx, false);
    }

    @Override
    public void onDrawerOpened() {
        // The setting is written with the application context, and the icon is loaded with the
        // handle's own context.
        Context ctx = getApplicationContext();
        ImageView handle = (ImageView) drawer.getHandle();
        handle.setImageDrawable(ContextCompat.getDrawable(handle.getContext(), R.drawable.ic_expand_more));
        TintColors.applyDefaultTint(handle);
        Settings.setDrawerVisible(ctx, true);
    }

    /**
     * Lets the pager use the cursor adapter without list recycling: each page gets a new WebView
     * from newView, filled by bindView. The count is the cursor adapter's count.
     */
    class ArticlePagerAdapter extends PagerAdapter {

        ArticleCursorAdapter cursorAdapter;

        public ArticlePagerAdapter(ArticleCursorAdapter cursorAdapter) {
            this.cursorAdapter = cursorAdapter;
        }

        @Override
        public int getCount() {
            return cursorAdapter.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("FullscreenCursorView", "instantiateItem pos=" + position);
            Cursor cursor = cursorAdapter.getCursor();
            // bindView reads the row at the cursor's current position, so the cursor must be moved
            // first.
            cursor.moveToPosition(position);
            View view = cursorAdapter.newView(FullscreenReaderActivity.this, cursor, container);
            cursorAdapter.bindView(view, FullscreenReaderActivity.this, cursor);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d("FullscreenCursorView", "destroyItem pos=" + position);
            // Each page is a WebView from newView. It is paused and destroyed after leaving the
            // container, and dropped from webViews so it is not resumed later.
            if (object instanceof View) {
                container.removeView((View) object);
                WebView webView = (WebView) object;
                CommonUtil.pauseWebView(webView);
                webView.destroy();
                webViews.remove(webView);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so matching them is a plain identity check.
            return view == object;
        }

    }

}
