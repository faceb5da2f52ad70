/*
 * Shows a feed's articles, the starred articles, or a category's articles as full-screen pages
 * that are swiped sideways, each page a WebView rendered from HTML built in loadArticle. onCreate
 * reads the intent and the saved article id, sets up the drawer and the buttons, then starts
 * CursorLoadTask; that task queries in the background, and on the UI thread it publishes its feed
 * map, swaps the cursor in and selects the saved article. ArticlePagerAdapter creates each page by
 * calling ArticleAdapter's newView and bindView itself. Selecting a page fills currentArticle,
 * which the star, open, share and read-later buttons act on. Read and starred flags are taken from
 * ArticleStateCache first and from cursor columns only when the cache has none.
 */
package com.valrebex;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.valrebex.feedly.FeedlyService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import base.BaseActivity;
import feed.store.FeedItemStore;
import feed.store.ArticleStateCache;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import app.feeds.FeedStore;
import app.feeds.TooltipUtils;

/**
 * Also listens to the sliding drawer so that its open or closed state is kept in Settings and
 * restored the next time the screen opens.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FullscreenCursorView extends BaseActivity implements SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {	
	
	ArticleAdapter articleAdapter;
	ViewPager viewPager;
	ArticlePagerAdapter pagerAdapter;
	ImageView starButton;
	SlidingDrawer drawer;	
	
	/**
	 * Intent data: a feed URL, the marker "starred:" for starred mode, or null when a "category"
	 * extra chooses the articles.
	 */
	String feedUrl;		
	/**
	 * Set by CursorLoadTask from feedUrl. It stays null in category and starred modes, where
	 * bindView looks the feed up in feedsById instead.
	 */
	FeedInfo currentFeed;
	CategoryInfo currentCategory;
	/**
	 * CursorLoadTask.onPostExecute replaces this map wholesale with the task's own map. bindView
	 * and toggleStar's background thread read it.
	 */
	Map<Long, FeedInfo> feedsById = new ConcurrentHashMap<Long, FeedInfo>();	
	boolean listDirty, darkTheme, showFullDate, starredOnly;
	/**
	 * Parsed from the "font_size" preference, which defaults to "16"; a non-numeric value makes
	 * Integer.parseInt throw in onCreate.
	 */
	int fontSize;
	boolean applyCustomStyle;
	/**
	 * Row id of the page shown. A value of 0 means none, and the first page is chosen; it survives
	 * recreation under "selectedId".
	 */
	long selectedArticleId;
	/**
	 * Snapshot of the page shown. It is null until the first onPageSelected, and every button
	 * action returns early while it is null.
	 */
	ArticleState currentArticle;
	
	/**
	 * Holds each live page WebView: newView adds it and destroyItem removes it, so that onPause
	 * and onResume reach exactly the pages that exist.
	 */
	HashSet<WebView> webViews = new HashSet<WebView>();
		

	/**
	 * Per-page values copied out of the cursor, so button actions don't depend on where the shared
	 * cursor is positioned. guid, read and starred are filled in after construction.
	 */
	static class ArticleState {
		long feedId;
		String title, link, guid, content, feedlyId;
		boolean read, starred;

		ArticleState(long id, String title, String link, String content, long feedId, String feedlyId) {
			this.title = title;
			this.link = link;
			this.content = content;
			this.feedId = feedId;
			this.feedlyId = feedlyId;
		}
	}	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		darkTheme = Settings.isDarkTheme(this);
		super.onCreate(savedInstanceState);
		setTheme(darkTheme ? R.style.AppTheme_Base : R.style.AppTheme_Base_Light);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL); 
		setContentView(R.layout.fullscreen_pager_view);		
		
		feedUrl = getIntent().getDataString();
		// The "category" extra is read only when there is no intent data at all.
		if ("starred:".equals(feedUrl))
			starredOnly = true;
		if (feedUrl == null)
			currentCategory = (CategoryInfo) getIntent().getSerializableExtra("category");
		selectedArticleId = getIntent().getLongExtra("articleId", 0L);
		// A saved id wins over the intent's, so recreation keeps the page that was open instead of
		// the one first tapped.
		if (savedInstanceState != null)
			selectedArticleId = savedInstanceState.getLong("selectedId");
		
		showFullDate = Settings.isLongDates(this);
		fontSize = Integer.parseInt(CommonUtil.getPreferences(this).getString("font_size", "16"));
		applyCustomStyle = Settings.isScaleImages(this);
				
		drawer = (SlidingDrawer) findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);
		if (Settings.isDrawerVisible(this)) {
			drawer.open();				
			onDrawerOpened();
		} else {
			drawer.close();	
			onDrawerClosed();
		}

		// Must run before any page is selected: it sets starButton, which updateStarIcon uses, and
		// it reads darkTheme, which was set above.
		setupButtons();
		
		// The adapter starts without a cursor, so the pager reports 0 pages until CursorLoadTask
		// swaps one in.
		articleAdapter = new ArticleAdapter(this, null);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new ArticlePagerAdapter(articleAdapter);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(pageChangeListener);
		
		new CursorLoadTask().execute();
		
		// Paired with unregister in onDestroy.
		ArticleStateCache.register(this);		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ArticleStateCache.unregister(this);
		// closes the article cursor
		articleAdapter.changeCursor(null);
	}



	/**
	 * Any link tapped inside an article goes to an ACTION_VIEW intent; returning true keeps the
	 * WebView from loading it itself.
	 */
	final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));			
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(i);
			return true;
		}		
	};
	
	
	final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int pos) {
			final Context appCtx = getApplicationContext();
			final long articleId = articleAdapter.getItemId(pos);
			selectedArticleId = articleId;
			// The adapter's single cursor is shared with bindView, so it is moved to this position
			// before its columns are read.
			final Cursor cur = articleAdapter.getCursor();
			if (cur.moveToPosition(pos)) {
				String title = cur.getString(cur.getColumnIndex("title"));
				String link = cur.getString(cur.getColumnIndex("link"));
				String content = cur.getString(cur.getColumnIndex("content"));
				final String feedlyId = cur.getString(cur.getColumnIndex("feedlyId"));
				currentArticle = new ArticleState(articleId, title, link, content, 
						cur.getLong(cur.getColumnIndex("feedId")), feedlyId	
						);
				ArticleStateCache.ArticleState state = ArticleStateCache.get(articleId);
				// A null flag in the cache falls back to the cursor. For example, if the cache
				// says read=true and the row has isRead=0, the article counts as read.
				Boolean read = state == null ? null : state.read,  starred = state == null ? null : state.starred;
				currentArticle.read = read != null ? read : cur.getInt(cur.getColumnIndex("isRead")) == 1; 
				currentArticle.starred = starred != null ? starred : cur.getInt(cur.getColumnIndex("isStarred")) == 1;
				currentArticle.guid = cur.getString(cur.getColumnIndex("guid"));
				updateStarIcon();				
				
				// Starred mode only refreshes the star; it never marks articles read.
				if (starredOnly)
					return;
				
				// The DB write and Feedly sync run only when the cache's markRead returns true.
				// Feedly is told only if exactly one row changed and the article has a feedly id.
				if (ArticleStateCache.markRead(articleId))
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... p) {
							int n = new FeedItemStore(appCtx).markRead(articleId);
							if (1 == n && feedlyId != null) 
								FeedlyService.markItemsRead(appCtx, feedlyId);
							return null;
						}						
					}.execute(); 
				
			}
		}
		
		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// System bars that reappear are hidden again as soon as the user starts a swipe.
			if (ViewPager.SCROLL_STATE_DRAGGING == state)
				hideSystemUi();
		}
	};
	
	
	/**
	 * Hides the status and navigation bars in immersive mode, where an edge swipe brings them back
	 * until this runs again from onResume or from a drag.
	 */
	private void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
			View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
			View.SYSTEM_UI_FLAG_IMMERSIVE
		);
	}
	
	/**
	 * Never attached to a list: it serves only as the cursor holder, and ArticlePagerAdapter calls
	 * newView and bindView for each page. Auto-requery is off.
	 */
	class ArticleAdapter extends CursorAdapter {

		public ArticleAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {			
			String feedUrl = null, feedTitle = null;			
			WebView wv = (WebView) view;			
			FeedInfo feedInfo;			
			long feedId = cursor.getLong(cursor.getColumnIndex("feedId"));
			// In starred mode the feed URL comes from the row's own "feedUrl" column and the title
			// from feedsById. Otherwise currentFeed is used, or feedsById when there is no current
			// feed.
			if (starredOnly) {
				feedUrl = cursor.getString(cursor.getColumnIndex("feedUrl"));
				feedInfo = currentFeed;				
				if (feedsById != null)
					feedInfo = feedsById.get(feedId);
				if (feedInfo != null)
					feedTitle = feedInfo.title;
			} else {
				feedInfo = currentFeed;				
				if (feedInfo == null && feedsById != null) {
					feedInfo = feedsById.get(feedId);
					if (feedInfo == null) {
						Log.e("ValreBex", "FeedInfo is null!");
						// A feed missing from the map leaves the page blank instead of rendering
						// it without a source.
						return;
					}
					feedUrl = feedInfo.url;
					feedTitle = feedInfo.title;
				} else if (feedInfo != null) {
					feedUrl = feedInfo.url;
					feedTitle = feedInfo.title;
				}
			}
			Boolean read = null;
			ArticleStateCache.ArticleState state = ArticleStateCache.get(cursor.getLong(cursor.getColumnIndex("_id")));
			if (state != null && state.read != null)
				read = state.read;
			if (read == null)
				read = cursor.getInt(cursor.getColumnIndex("isRead")) == 1;
			
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String author = cursor.getString(cursor.getColumnIndex("author"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			long pubDate = cursor.getLong(cursor.getColumnIndex("pubDate"));
			// The counter is 1-based: the third of ten rows gives pos 3 and size 10, which shows
			// as "3/10".
			loadArticle(context, wv, content, read, author, title, new Date(pubDate), feedUrl, feedTitle, cursor.getPosition() + 1, cursor.getCount());
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// A new WebView is built for every page; pages are never reused.
			WebView wv = new WebView(FullscreenCursorView.this);
			wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			CommonUtil.applyFontSize(fontSize, wv);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.setWebViewClient(webViewClient);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				wv.getSettings().setDisplayZoomControls(false);  // API 11
			webViews.add(wv);			
			
	        return wv;
		}
		
		
	}
	
	

	class ArticlePagerAdapter extends PagerAdapter {
		ArticleAdapter articleAdapter;
		
		public ArticlePagerAdapter(ArticleAdapter adapter) {
			this.articleAdapter = adapter;
		}
		
		/**
		 * The page is paused before destroy and dropped from webViews, so the lifecycle loops
		 * never touch a destroyed WebView.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			Log.d("FullscreenCursorView", "destroyItem pos=" + position);
			if (view instanceof View) {
				container.removeView((View)view);
				WebView wv = (WebView) view;
				CommonUtil.pauseWebView(wv);                      
                wv.destroy();
                webViews.remove(wv);
			}			
		}
			
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d("FullscreenCursorView", "instantiateItem pos=" + position);
			Cursor cur = articleAdapter.getCursor();
			// The cursor is positioned first because bindView reads the current row.
			cur.moveToPosition(position);
			View v = articleAdapter.newView(FullscreenCursorView.this, cur, container);
			articleAdapter.bindView(v, FullscreenCursorView.this, cur);
			container.addView(v);
			return v;
		}		
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity is the match.
			return view == object;
		}

		@Override
		public int getCount() {			
			// This is 0 while the adapter has no cursor.
			return articleAdapter.getCount();
		}
	}
	
	/**
	 * Builds the page as one HTML string: body tag and optional custom style, escaped title
	 * heading, fixed counter, date, source, cleaned content, then a bottom spacer.
	 */
	void loadArticle(Context ctx, WebView wv, String content, boolean read, String author, String title, Date pubDate, String feedUrl, String feedTitle, int pos, int size) {		
		
		// Null content renders as empty. Embedded objects are stripped unless plugins are allowed,
		// and relative URLs are resolved only when the feed URL is known.
		if (content == null) content = "";
		else if (!Settings.isAllowPlugins(ctx)) content = CommonUtil.removeEmbeddedObjects(content);
		if (feedUrl != null) content = CommonUtil.resolveUrls(content, feedUrl);
		String style = CommonUtil.buildBodyTag(ctx, true);
		boolean darkTheme = Settings.isDarkTheme(ctx);
		wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		
		String html;
		if (applyCustomStyle)
			style = CommonUtil.getStyleHeadHtml() + style;
		// The title colour is dimmed once the article is read: in the dark theme it goes from
		// "#dcdcdc" to "#666666", in the light theme from "#171717" to "#999999".
		String h3color = darkTheme ? (read ? "#666666" : "#dcdcdc") : (read ? "#999999" : "#171717");
		// The title is HTML-escaped. A null title leaves the heading empty.
		style += "<h3 style='margin-right:50px; color:" + h3color + ";'>" + (title == null ? "" : TextUtils.htmlEncode(title)) + "</h3>";
		
		int marginVert = (int) getResources().getDimension(R.dimen.reader_margin_vertical);
		// The counter uses the vertical reader margin for both its top and right offsets, and
		// position:fixed keeps it in place while the article scrolls.
		String counter = "<div style='position:fixed; top:" + marginVert + "px; right:" + marginVert + "px; font-size:small; background-color:" + (darkTheme ? "#333333" : "#cccccc") + "; border-radius:3px; padding:3px'>" + pos + "/" + size + "</div>";
		
		html = style + counter + CommonUtil.buildDateHtml(pubDate, showFullDate, ctx) + CommonUtil.buildSourceHtml(author, feedTitle);		
		// With custom styling, inline width and height styles are removed from the content.
		html += (applyCustomStyle ? CommonUtil.removeWidthStyles(CommonUtil.removeHeightStyles(content)) : content);
		html += "<div style='height:" + 88 + "px'/></body>";

		// With no base URL, links are resolved only by resolveUrls above.
		wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
	
	
	/**
	 * Each button gets a dark icon when the dark theme runs on Honeycomb or later. Handlers read
	 * currentArticle at click time, so they act on whichever page is shown then.
	 */
	void setupButtons() {
		boolean honeycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		View buttonsBar = findViewById(R.id.content);
		if (honeycomb && darkTheme)
			buttonsBar.setBackgroundResource(R.drawable.fullscreen_buttons_bg_dark);
		
		TooltipUtils.attachTooltipsToChildren((ViewGroup)findViewById(R.id.content));
		
		ImageView star = starButton = (ImageView) findViewById(R.id.button_star);
		star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleStar();
			}
		});
				
		ImageButton open = (ImageButton) findViewById(R.id.button_open);
		if (honeycomb && darkTheme)
			open.setImageResource(R.drawable.ic_btn_open_dark);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInBrowser();				
			}
		});
		
		ImageButton mobilize = (ImageButton) findViewById(R.id.button_mobilize);
		if (honeycomb && darkTheme)
			mobilize.setImageResource(R.drawable.ic_btn_open_mobile_dark);
		mobilize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openViaProxy();				
			}
		});
		
		ImageButton share = (ImageButton) findViewById(R.id.button_share);
		if (honeycomb && darkTheme)
			share.setImageResource(R.drawable.ic_btn_share_dark);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentArticle != null)
					ReaderActivity2.shareArticle(FullscreenCursorView.this, currentArticle.title, 
							currentArticle.link, currentArticle.content);
			}
		});
		
		ImageButton shareUrl = (ImageButton) findViewById(R.id.button_share_link);
		if (honeycomb && darkTheme)
			shareUrl.setImageResource(R.drawable.ic_btn_share_url_dark);
		shareUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentArticle != null)
					ReaderActivity2.shareLink(FullscreenCursorView.this, currentArticle.title, currentArticle.link);
			}
		});

		ImageButton pocket = (ImageButton) findViewById(R.id.button_read_it_later);
		if (honeycomb && darkTheme)
			pocket.setImageResource(R.drawable.pocket_mark_dark);
		pocket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readItLater();				
			}
		});
	}
	
	/**
	 * Opens the link through a mobilizing proxy, passing it URI-encoded as the "u" query
	 * parameter; a null link shows a toast instead.
	 */
	void openViaProxy() {
		if (currentArticle != null) {
			if (currentArticle.link != null) {
				String url = "http://www.google.com/gwt/n?u=" + Uri.encode(currentArticle.link);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);
			} else Toast.makeText(this, getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
		}
	}

	void openInBrowser() {
		if (currentArticle != null) {
			if (currentArticle.link != null) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentArticle.link));
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);
			} else Toast.makeText(this, getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
		}
	}
	
	void readItLater() {
		if (currentArticle == null)
			return;
		String user = Settings.getRilAccountName(this);
		String pass = Settings.getRilAccountPass(this);
		// Both the account name and the password must be set, or the login screen is shown
		// instead.
		if (user == null || pass == null) {
			Intent i = new Intent(this, ReadItLaterLogin.class);
			// The request code ties the login result back to onActivityResult, which then adds the
			// article.
			startActivityForResult(i, ReaderActivity2.REQUEST_RIL_LOGIN);
		} else {
			ReaderActivity2.addToReadItLater(this, currentArticle.title, currentArticle.link);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A recreated screen can get the result before its cursor has loaded, with no article yet.
		if (requestCode == ReaderActivity2.REQUEST_RIL_LOGIN && resultCode == RESULT_OK && currentArticle != null) {
			ReaderActivity2.addToReadItLater(this, currentArticle.title, currentArticle.link);
		}
	}
	
	/**
	 * Does nothing until an article is selected.
	 */
	void updateStarIcon() {
		if (currentArticle != null) {
			int icon = R.drawable.star_off;
			if (currentArticle.starred) icon = R.drawable.star_on;
			starButton.setImageResource(icon);
		}
	}
	
	private void toggleStar() {
		if (currentArticle == null)
			return;
		// The DB and Feedly calls run off the UI thread, on the article and id taken here, so a
		// swipe meanwhile changes neither. onPostExecute refreshes the icon after the flag flips.
		final ArticleState article = currentArticle;
		new AsyncTask<Long, Void, Void>() {
			
		@Override
		protected Void doInBackground(Long... params) {
			// The feed URL comes from the intent data, then the current feed, then the feed map by
			// the article's feedId. In starred mode the intent holds "starred:", so the URL comes
			// from the article's feed; a feed removed since leaves it null.
			String feedUrl = starredOnly ? null : FullscreenCursorView.this.feedUrl;
			if (feedUrl == null && currentFeed != null)
				feedUrl = currentFeed.url;
			if (feedUrl == null && feedsById.get(article.feedId) != null)
				feedUrl = feedsById.get(article.feedId).url;
			Context appCtx = getApplicationContext();
			FeedItemStore db = new FeedItemStore(appCtx);
			
			if (article.starred) {
				db.unstarItem(article.guid);
				// Cache and row are keyed by the id passed to execute, which is selectedArticleId
				// at the moment of the tap.
				ArticleStateCache.clearStarred(params[0]);				
				if (article.feedlyId != null)
					FeedlyService.markItemsUnsaved(appCtx, article.feedlyId);
			}
			else {
				long id = params[0];
				// In starred mode the id is the starred row's, so the article is found by its guid
				// and feed.
				if (starredOnly) {
					id = db.findArticleId(article.guid, article.feedId);
				}
				db.starItem(id, feedUrl);
				ArticleStateCache.setStarred(params[0]);
				if (article.feedlyId != null)
					FeedlyService.markItemsSaved(appCtx, article.feedlyId);
			}			
			// Flips the captured snapshot. If the user has swiped meanwhile, onPostExecute shows
			// the new page's star, which is unchanged.
			article.starred ^= true;			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			updateStarIcon();
		}
		
		}.execute(selectedArticleId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}	
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MainApp.pauseMainList();
		
		// Pauses each live page so that hidden articles stop running scripts and media.
		for (WebView wv : webViews)
			CommonUtil.pauseWebView(wv);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApp.resumeMainList();
		
		for (WebView wv : webViews)
			CommonUtil.resumeWebView(wv);
		
		hideSystemUi();		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selectedId", selectedArticleId);
	}
	
	
	
	/**
	 * Queries the articles for the screen's mode off the UI thread. Starred mode reads the starred
	 * URI unfiltered, a feed URL filters by feedId, and a category filters by its feed ids or by
	 * none for all items. Feed info goes into this task's own map, published only in
	 * onPostExecute.
	 */
	class CursorLoadTask extends AsyncTask<String, Void, Cursor> {
		Map<Long, FeedInfo> feedsById = new HashMap<Long, FeedInfo>();
		
		@Override
		protected Cursor doInBackground(String... params) {
			boolean unreadOnly = Settings.isAutohideReadOnOpen(FullscreenCursorView.this);
			Context context = FullscreenCursorView.this;
			
			String where = null;
			String[] whereArgs = null;
			boolean download = false;
			// Newest first unless the user reversed the sort.
			boolean descending = !Settings.isSortReversed(FullscreenCursorView.this); 
			
			if (starredOnly)
				;
			else if (feedUrl != null) {
				currentFeed = FeedStore.getFeedByUrl(context, feedUrl);
				where = "feedId=?";
				if (currentFeed != null)
					whereArgs = new String[] { currentFeed.id + "" };
				else
					download = true;
				
			} else if (currentCategory != null) {
				// Any category other than all items limits the query to its own feeds.
				if (currentCategory.id != CategoryInfo.ALL_ITEMS_ID) {
					for (FeedInfo feed : currentCategory.feeds)
						feedsById.put(feed.id, feed);
					where = FeedStore.buildFeedIdClause(currentCategory.feeds);
				}
				else {
					// 'All' view: do not query article DB with feed ID
					for (FeedInfo feed : FeedStore.getFeeds(context, null))
						feedsById.put(feed.id, feed);										
				}							
			}
			
			if (starredOnly) {
				for (FeedInfo feed : FeedStore.getFeeds(context, null))
					feedsById.put(feed.id, feed);
			}
			
			// A failed download or a feed still missing afterwards returns null, and the pager
			// then stays empty.
			if (download) { // load feed from feedUrl, if it is not in the local DB
				Feed feedObject = new Feed(feedUrl);
				feedObject.loadContent(false, context, CommonUtil.createHttpClient(context), true);
				if (!feedObject.isSuccess()) return null;				
				FeedMeta meta = FeedMeta.loadMeta(context, feedUrl);
				meta.lastUpdated = System.currentTimeMillis();
	    		FeedMeta.saveMeta(context, feedUrl, meta);
				currentFeed = FeedStore.getFeedByUrl(context, feedUrl);
				if (currentFeed == null) return null; 				 
				where = "feedId=?";
				whereArgs = new String[] { currentFeed.id + "" };
			}
			if (unreadOnly)
				where = (where != null ? (where + " AND (") : "") + "isRead=0" + (where != null ? ")" : "");
			
			listDirty = false;
			ContentResolver cr = getContentResolver();
			
			return cr.query(starredOnly ? Provider.starredUri : Provider.articlesUri, // starred articles across all feeds 
				starredOnly ? ReaderActivity2.ARTICLE_PROJECTION : FeedItemStore.columns, 
				where, 
				whereArgs,
				"pubDate" + (descending ? " DESC" : " ASC")
			);
		}
		
		@Override
		protected void onPostExecute(Cursor result) {
			FullscreenCursorView.this.feedsById = this.feedsById;
			articleAdapter.swapCursor(result);
			pagerAdapter.notifyDataSetChanged();
			// ViewPager reports no page change when the target is already current. A match at i>0
			// gets its callback from setCurrentItem and returns; a match at 0, or no saved id,
			// falls through to the manual call. An id not found returns without selecting
			// anything.
			if (selectedArticleId != 0) {
				for (int i = 0; ; i++) {
					if (i >= articleAdapter.getCount())
						return;
					if (articleAdapter.getItemId(i) == selectedArticleId) {
						Log.d("FullscreenCursorView", "setting current item: " + i);
						viewPager.setCurrentItem(i, false);
						if (i != 0)
							return;
						break;
					}
				}
			} else if (articleAdapter.getCount() > 0)
				viewPager.setCurrentItem(0, false);
			else return;
			// position 0 is selected by hand
			pageChangeListener.onPageSelected(0);
		}
	}



	/**
	 * Shows the up arrow, tinted for the theme, and remembers the closed state for the next
	 * onCreate.
	 */
	@Override
	public void onDrawerClosed() {
		Context appCtx = getApplicationContext();
		ImageView handle = (ImageView) drawer.getHandle();		
		Drawable d = ContextCompat.getDrawable(appCtx, R.drawable.ic_arrow_drop_up_black_24dp);		
		DrawableCompat.setTint(d, ContextCompat.getColor(appCtx, Settings.isDarkTheme(appCtx) ? R.color.text_unread_dark : R.color.text_unread));
		handle.setImageDrawable(d);
		Settings.setDrawerVisible(appCtx, false);
	}
	
	/**
	 * Shows the down arrow, tinted for the theme, and remembers the open state for the next
	 * onCreate.
	 */
	@Override
	public void onDrawerOpened() {
		Context ctx = getApplicationContext();
		ImageView handle = (ImageView) drawer.getHandle();		
		Drawable d = ContextCompat.getDrawable(handle.getContext(), R.drawable.ic_arrow_drop_down_black_24dp);		
		DrawableCompat.setTint(d, ContextCompat.getColor(ctx, Settings.isDarkTheme(ctx) ? R.color.text_unread_dark : R.color.text_unread));
		handle.setImageDrawable(d);
		Settings.setDrawerVisible(ctx, true);
	}


}
