/*
 * Shows the articles of one feed, of a category, or of the starred items in a list whose rows
 * expand inline into a WebView; in landscape, when the layout has a fragment container, an
 * ItemDetailsFragment shows the selected article beside the list. Background AsyncTasks query the
 * content provider, hand the cursor to ArticleAdapter, and each ArticleItemView copies its row's
 * fields and binds itself expanded or collapsed from the guid sets expandedItems and
 * collapsedItems. Read and star changes go first to ArticleStateCache, so rebinding shows them at
 * once, and then to FeedItemStore on a background task. Feedly ids of articles read locally
 * collect in pendingFeedlyIds until onPause sends them. Option and context menus drive refresh,
 * sort, hide-read, bulk mark and delete, plus per-row actions such as media download and RIL.
 */
package com.valrebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.app.FragmentTransaction;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrebex.feedly.FeedlyService;
import com.valrebex.feedly.FeedlySyncManager;
import com.valrebex.permission.PermissionUtil;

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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParamBean;

import base.BaseActivity;
import feed.store.FeedItemStore;
import feed.store.ArticleStateCache;
import dialogs.CredentialsDialog;
import dialogs.ConfirmDeleteDialog;
import dialogs.TextOptionsDialog;
import app.feeds.FeedStore;
import app.feeds.TooltipUtils;
import androidx.core.content.ContextCompat;

/**
 * Owns the list, the optional article fragment and the shared reading state; the interfaces it
 * implements receive favicon loads, credential dialog results, the permission explanation dialog's
 * buttons, row clicks and preference changes.
 */
public class ReaderActivity2 extends BaseActivity
		implements FaviconCache.IconCallback, CredentialsDialog.CredentialsListener, DialogInterface.OnClickListener,
		AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Dialog id served by onCreateDialog itself; every other id goes to DialogFactory.
	 */
	private static final int DIALOG_PROGRESS = 0;
	/**
	 * Request code used both by the context menu and by the bad-login path of addToReadItLater;
	 * onActivityResult retries the add when the login screen returns RESULT_OK.
	 */
	static final int REQUEST_RIL_LOGIN = 555;	

	/**
	 * Codes passed as the only parameter to ArticleActionTask, which switches on them.
	 */
	private static final int ACTION_DELETE = 1;
	private static final int ACTION_READ = 2;
	private static final int ACTION_UNREAD = 3;

	/**
	 * Title and date colors: collapsed read rows use GREY (light theme) or MUTED (dark theme);
	 * expanded or unread rows use DARK or LIGHT.
	 */
	public static final int COLOR_TEXT_DARK = Color.parseColor("#171717");
	public static final int COLOR_TEXT_GREY = Color.parseColor("#999999");
	public static final int COLOR_TEXT_LIGHT = Color.parseColor("#dcdcdc");
	public static final int COLOR_TEXT_MUTED = Color.parseColor("#666666");

	/**
	 * Taken from the intent data; null means a category view, and the value "starred:" selects the
	 * starred view.
	 */
	String feedUrl;
	CategoryInfo category;

	ArticleAdapter adapter;
	String source;
	Drawable placeholderIcon;
	ListView listView;
	/**
	 * Scroll position saved in onSaveInstanceState and applied once, by ArticleListLoadTask, after
	 * the first list load that follows recreation.
	 */
	int lastSelectedPosition, lastSelectedY;
	/**
	 * singleExpand is always true here, so expanding a row clears every other guid from
	 * expandedItems; restoringPosition guards the one-time scroll restore.
	 */
	boolean singleExpand, restoringPosition;

	/**
	 * returnedFromFullscreen is set by openFullscreen and consumed by onResume, which then rebinds
	 * all rows.
	 */
	boolean showAbsoluteDates, isStarredView, returnedFromFullscreen;

	Handler handler = new Handler();
	/**
	 * Keyed by article guid, not list position, so they survive cursor reloads and reordering; a
	 * guid in collapsedItems overrides both feedMeta.expandOnOpen and the single-article
	 * auto-expand in bindArticle.
	 */
	HashSet<String> expandedItems = new HashSet<String>();
	HashSet<String> collapsedItems = new HashSet<String>();
	
	FeedInfo feedInfo;
	FeedMeta feedMeta;

	ArticleItemView contextItem;

	/**
	 * Every WebView the rows create, so onPause can pause them and onDestroy can destroy them.
	 */
	HashSet<WebView> webViews = new HashSet<WebView>();
	
	boolean isDarkTheme = false; 
	boolean showActionButtons=false;
	int fontSize=0, titleSize=0;

	/**
	 * Static, set to true by the Stop Downloads button of the progress dialog.
	 */
	static boolean stopDownloads;
	
	/**
	 * Makes the update-on-open refresh in ArticleListLoadTask start at most once for this activity
	 * instance, although every reload runs that check.
	 */
	boolean feedRefreshStarted = false;

	/**
	 * Feed id to FeedInfo, used for favicons, content base URLs, starring and category refresh;
	 * ArticleListLoadTask and buildFeedIdSelection write it from background threads while the UI
	 * thread reads it, and StarredListLoadTask replaces it entirely.
	 */
	Map<Long, FeedInfo> feedsById = new ConcurrentHashMap<Long, FeedInfo>();
	boolean compressedTitles=false;
	boolean scaleImages=false;	

	// Feedly ids of articles marked read locally, sent to Feedly on pause
	final HashSet<String> pendingFeedlyIds = new HashSet<String>();
	
	/**
	 * Theme, intent data and window features are read before setContentView because they shape the
	 * inflated views; the list load is started before the optional fragment pane is set up.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		isDarkTheme = Settings.isDarkTheme(this);
		// setTheme must come before setContentView, otherwise views inflated from main_list keep
		// the default theme.
		setTheme(isDarkTheme ? R.style.AppTheme_Base
				: R.style.AppTheme_Base_Light);
		feedUrl = getIntent().getDataString();
		// The category extra is read only when there is no data URI; with neither, category stays
		// null and the list shows every article.
		if (feedUrl == null) {
			// try getting the category
			category = (CategoryInfo) getIntent().getSerializableExtra(
					"category");
			if (category != null) {
				setTitle(category.name);
			}
		}

		source = getIntent().getStringExtra("source");
		
		// requestWindowFeature throws if called after setContentView, so it must stay above it; it
		// enables the title progress indicator that the tasks toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		
		setContentView(R.layout.main_list);
		setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);	

		showAbsoluteDates = Settings.isLongDates(this);

		placeholderIcon = getResources().getDrawable(R.drawable.placeholder_icon);
		
		SharedPreferences preferences = CommonUtil.getPreferences(this);
		compressedTitles = preferences.getBoolean("compressed_titles", false);
		scaleImages = Settings.isScaleImages(this);
		singleExpand = true;

		// Starts with no cursor; ArticleListLoadTask or StarredListLoadTask supplies one through
		// changeCursor or swapCursor.
		adapter = new ArticleAdapter(this, null);
		
		listView = (ListView) findViewById(R.id.main_list);
		listView.setAdapter(adapter);

		listView.setDrawSelectorOnTop(false);
		listView.setVerticalScrollBarEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		// On recreation the guid sets and scroll offset come back from the bundle, and
		// restoringPosition asks the next list load to scroll there once.
		if (savedInstanceState != null) {
			expandedItems = (HashSet<String>) savedInstanceState
					.getSerializable("expandedItems");
			collapsedItems = (HashSet<String>) savedInstanceState
					.getSerializable("collapsedItems");
			lastSelectedPosition = savedInstanceState
					.getInt("lastSelectedPosition");
			lastSelectedY = savedInstanceState.getInt("lastSelectedY");
			restoringPosition = true;
		}
		// Must be set before reloadList, which branches on isStarredView.
		if ("starred:".equals(feedUrl)) {
			isStarredView = true;
		}
		reloadList();
		
		// The fragment is created whenever the layout has a fragment container, but it is attached
		// and shown only in landscape; in portrait it still receives data through openArticleAt,
		// and onConfigurationChanged attaches it later.
		View readerPane=findViewById(R.id.fragment_container);
		if(readerPane!=null) {
			this.articleFragment=ItemDetailsFragment.newInstance(fragmentListener);
			Configuration config = getResources().getConfiguration();
			if(config.orientation==Configuration.ORIENTATION_LANDSCAPE) { 
				readerPane.setVisibility(View.VISIBLE);
				twoPane=true;
				FragmentTransaction transaction=getFragmentManager()
							.beginTransaction();
				transaction.replace(R.id.fragment_container, this.articleFragment);
				transaction.commit();
			} else {
				readerPane.setVisibility(View.GONE);
			}
		}
		
		// Paired with the unregister calls in onDestroy.
		ArticleStateCache.register(this);
		PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Builds a GET request carrying the stored account, the app key, the link and the title, then
	 * runs it on a thread only when the network is available; a null link only shows a toast, and
	 * a null title becomes the unknown-title string.
	 */
	static void addToReadItLater(final Activity c,
			CharSequence titleText, final String link) {
		if (link == null) {
			Toast.makeText(c, R.string.invalid_link, Toast.LENGTH_SHORT).show();
			return;
		}

		String username = Settings.getRilAccountName(c);
		String password = Settings.getRilAccountPass(c);
		String apiKey = c.getString(R.string.ril_key);

		if(titleText==null) {
			titleText=c.getString(R.string.title_unknown);
		}
		// Every value except the app key is passed through Uri.encode, so spaces, & or = inside a
		// link or title cannot split the query string.
		String rilUrl = String.format(
				"https://readitlaterlist.com/v2/add?username=%s&password=%s&apikey=%s&url=%s&title=%s", 
				Uri.encode(username), 
				Uri.encode(password), 
				apiKey, 
				Uri.encode(link), 
				Uri.encode(""+titleText));
		
		// The thread is built even when offline but started only in the online branch; on a 401
		// the callback opens ReadItLaterLogin for REQUEST_RIL_LOGIN.
		Thread thread = sendToReadItLater(c, rilUrl,
				() -> c.startActivityForResult(new Intent(c,ReadItLaterLogin.class), REQUEST_RIL_LOGIN));
		if (CommonUtil.isNetworkAvailable(c, false)) {
			thread.start();
		} else {
			Toast.makeText(c, R.string.connection_unavailable_once,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The add request on a thread not yet started: it toasts the outcome and, on a bad login (401),
	 * runs onBadLogin on the UI thread. PocketSaver sends its requests through it too.
	 */
	public static Thread sendToReadItLater(final Activity c, final String rilUrl, final Runnable onBadLogin) {
		return new Thread() { 
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();

				// Both the connect and the read timeout are 20000 ms, so a silent server ends the
				// thread after at most about 20 s per phase.
				HttpConnectionParamBean params = new HttpConnectionParamBean(client.getParams());

				params.setSoTimeout(20000);
				params.setConnectionTimeout(20000);

				HttpGet get = new HttpGet(rilUrl);
				try {
					HttpResponse response = client.execute(get);
					final int statusCode = response.getStatusLine().getStatusCode();
					String status="";
					// Maps known HTTP statuses to messages; any other code is formatted into
					// ril_error, for example 500 becomes ril_error with "500".
					switch (statusCode) {
					case HttpStatus.SC_OK:
						status = c.getString(R.string.ril_success);
						break;
					case HttpStatus.SC_SERVICE_UNAVAILABLE:
						status = c.getString(R.string.ril_server_down);
						break;
					case HttpStatus.SC_FORBIDDEN:
						status = c.getString(R.string.ril_limit_exceeded);
						break;
					case HttpStatus.SC_BAD_REQUEST:
						status = c.getString(R.string.ril_bad_request);
						break;
					case HttpStatus.SC_UNAUTHORIZED:
						status = c.getString(R.string.ril_bad_login);
						break;
					default:
						status = String.format(c.getString(R.string.ril_error), statusCode+"");
					}
					final String finalStatus=status;
					// Toasts must run on the UI thread; the finishing check drops the toast and
					// the login callback once the activity is closing.
					c.runOnUiThread(new Runnable() { 
						public void run() {
							if (!c.isFinishing()) {
								Toast.makeText(c,finalStatus,Toast.LENGTH_LONG).show();
								if(statusCode==HttpStatus.SC_UNAUTHORIZED) { 
									onBadLogin.run();
								}
							}
						}
					});
				} catch (final Exception e) {
					Log.e("ReaderActivity2", "Error adding link to RIL", e);
					c.runOnUiThread(new Runnable() { 
						public void run() {
							if (!c.isFinishing()) {
								Toast.makeText(c,
										String.format(c.getString(R.string.ril_error),e.getLocalizedMessage()),
										Toast.LENGTH_LONG).show();
							}
						}
					});
				} finally {
					// Runs on success and on failure, so the client's connections are always
					// released.
					client.getConnectionManager().shutdown();
				}
			}
		};

	}

	/**
	 * Projection for the starred provider: columns are aliased to the names bindView reads, isRead
	 * and isStarred are constants so starred rows always bind as unread and starred, and
	 * linkRelated is always NULL.
	 */
	static final String[] ARTICLE_PROJECTION = { BaseColumns._ID,
			"title as title", "url as link", "content as content",
			"feedId as feedId", "pubDate as pubDate",
			"guid as guid", "feedUrl", "enclosureUrl as enclosureUrl",
			"enclosureLength as enclosureLength",
			"enclosureType as enclosureType", "feedlyId as feedlyId",
			"author as author", "commentsRss as commentsRss",
			"0 as isRead", "1 as isStarred", "NULL as linkRelated" };

	/**
	 * One list row: bindView copies a cursor row's fields into it, and it expands or collapses
	 * itself, lazily creates its WebView and pushes content to the fragment; it holds the activity
	 * only weakly, so every method first checks that the activity still exists.
	 */
	static class ArticleItemView extends RelativeLayout implements View.OnTouchListener, Runnable {
		CharSequence content, titleText;

		String author, link, guid, relatedLink;
		long articleId;
		long feedId;
		int position;
		boolean read, expanded, hasComments, starred;
		String commentsUrl, feedlyId;
		String enclosureUrl, enclosureType;
		String mediaUrl, mediaFileName;
		long mediaLength;
		WeakReference<ReaderActivity2> activityRef;

		TextView titleView, dateView;
		ImageView favicon, starView, statusDot;
		ViewGroup contentView, contentContainer;
		RelativeLayout statusLine, mediaLayout;
		boolean hasMedia;

		View openButton, mobilizeButton, shareButton, fullscreenButton,
				commentsButton, collapseButton, moreButton, buttonRow;

		WebView webView;

		androidx.core.view.GestureDetectorCompat gestureDetector;
		/**
		 * Time of the last accepted toggle; toggleExpanded ignores a second toggle within 500 ms.
		 */
		long lastClickTime;

		/**
		 * Inflates reader_view_item into this layout, wires all button listeners and keeps
		 * references to the child views that bindArticle and toggleExpanded change.
		 */
		public ArticleItemView(Context context, ReaderActivity2 activity) {
			super(context);

			activityRef = new WeakReference<ReaderActivity2>(activity);
			LayoutInflater inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.reader_view_item, this);

			ImageView favicon = findViewById(R.id.favicon);
			this.favicon = favicon;

			// Any non-null feedUrl hides the favicon column, including the "starred:" view; only
			// category views show per-row icons.
			if (activity.feedUrl != null) {
				((View) favicon.getParent()).setVisibility(GONE);
			}
			
			titleView = (TextView) findViewById(R.id.reader_view_item_title);
			if(Settings.isUseSerifFont(context)) {
				titleView.setTypeface(Typeface.SERIF);
			}

			starView = (ImageView) findViewById(R.id.star);
			statusDot = (ImageView) findViewById(R.id.status_dot);
			dateView = (TextView) findViewById(R.id.reader_view_item_date);

			statusLine = (RelativeLayout) findViewById(R.id.status_line);

			buttonRow = findViewById(R.id.buttons);
			TooltipUtils.attachTooltipsToChildren((ViewGroup) buttonRow);

			openButton = findViewById(R.id.button_open);
			// Dark-theme button icons are swapped in only on Honeycomb or later and only with the
			// dark theme.
			boolean honeycomb=Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;			
			if (honeycomb && activity.isDarkTheme)
				((ImageButton) openButton).setImageResource(R.drawable.ic_btn_open_dark);
			openButton.setOnClickListener(openLinkListener);

			mobilizeButton = findViewById(R.id.button_mobilize);
			if (honeycomb && activity.isDarkTheme)
				((ImageButton) mobilizeButton).setImageResource(R.drawable.ic_btn_open_mobile_dark);
			mobilizeButton.setOnClickListener(mobilizeListener);

			shareButton = findViewById(R.id.button_share);
			if (honeycomb && activity.isDarkTheme)
				((ImageButton) shareButton).setImageResource(R.drawable.ic_btn_share_dark);
			shareButton.setOnClickListener(shareListener);

			commentsButton = findViewById(R.id.button_comments);
			commentsButton.setOnClickListener(commentsListener);

			fullscreenButton = findViewById(R.id.button_fullscreen);
			if (honeycomb && activity.isDarkTheme)
				((ImageButton) fullscreenButton).setImageResource(R.drawable.ic_btn_fullscreen_dark);
			fullscreenButton.setOnClickListener(fullscreenListener);

			contentContainer = (ViewGroup) findViewById(R.id.container_article);
			contentView = (ViewGroup) findViewById(R.id.reader_view_item_content);

			// The tag lets the activity-wide starClickListener find the row that owns the clicked
			// star.
			starView.setTag(this);
			starView.setOnClickListener(activity.starClickListener);

			collapseButton = findViewById(R.id.collapse_button);
			if (honeycomb && activity.isDarkTheme)
				((ImageButton) collapseButton)
						.setImageResource(R.drawable.ic_btn_collapse_dark);
			collapseButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleExpanded(position);
				}
			});

			mediaLayout = (RelativeLayout) findViewById(R.id.media);
			
			// Opens the context menu through a long click, relying on
			// setOnCreateContextMenuListener set on the list in onCreate.
			View moreButton=findViewById(R.id.button_more);
			moreButton.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					performLongClick();
				}
			});
			this.moreButton=moreButton;
			
			// Catches double taps both on the row and, through onTouch, on its WebView.
			gestureDetector = new androidx.core.view.GestureDetectorCompat(getContext(),new GestureListener());
		}

		/**
		 * Flips the row between expanded and collapsed, updating the guid sets, the read state and
		 * the visible parts; the position argument is not read, the row uses its own position
		 * field.
		 */
		public void toggleExpanded(int position) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}

			long currentTime = System.currentTimeMillis();

			// ensure that double-taps are ignored
			if (currentTime - lastClickTime < 500) {
				return;
			} else {
				lastClickTime = currentTime;
			}

			// loadWebView runs before the guid check because webView can still be null; the
			// content is reloaded only when the WebView's tag is not this article's guid.
			if (!expanded) {
				expanded=true;
				activity.expandedItem = this;
				
				loadWebView(); 
				expandButtons();
	
				contentContainer.setVisibility(View.VISIBLE);
				
				if(!guid.equals(webView.getTag())) {
					loadWebContent();
				}
				webView.requestFocus();
				
				// Clearing the set and notifying the adapter rebinds every row, so a previously
				// expanded row binds collapsed before this guid is added.
				if (activity.singleExpand) {
					activity.expandedItems.clear();
					activity.adapter.notifyDataSetChanged();
				}
	
				activity.expandedItems.add(guid);
				activity.collapsedItems.remove(guid);
				// Called in both branches; markRead returns at once in the starred view and writes
				// to the store only the first time ArticleStateCache accepts the change.
				activity.markRead(articleId, feedlyId);
				statusDot.setImageResource(R.drawable.grey_dot);
				if (mediaLayout != null) {
					if (hasMedia) {
						mediaLayout.setVisibility(View.VISIBLE);
					}
				}
	
				if (activity.compressedTitles) {
					statusLine.setVisibility(View.VISIBLE);
				}
	
				titleView
						.setTextColor(activity.isDarkTheme ? COLOR_TEXT_LIGHT
								: COLOR_TEXT_DARK);
	
				collapseButton.setVisibility(activity.showActionButtons ? View.VISIBLE : View.GONE);
				moreButton.setVisibility(View.VISIBLE);
	
				// In two-pane mode a new fragment shows the article; otherwise openArticleAt only
				// hands the data to the existing fragment, and does nothing if there is none.
				if (activity.twoPane) {
					loadContentFragment();
				} else {
					activity.openArticleAt(this.position);
				}
			} else {
				expanded=false;
				activity.expandedItem = null;
				collapseButtons();
				contentContainer.setVisibility(View.GONE);

				// move back to collapsedView
				activity.expandedItems.remove(guid);
				activity.collapsedItems.add(guid);
				activity.markRead(articleId, feedlyId);

				statusDot.setImageResource(R.drawable.grey_dot);
				if (mediaLayout != null) {
					mediaLayout.setVisibility(View.GONE);
					Log.d("ReaderActivity2","Setting mMedia to GONE");
				}

				if (activity.compressedTitles) {
					statusLine.setVisibility(View.GONE);
				}

				// if top of this item is above the current top of the scroll,
				// set its position
				if (this.getTop() < 0) {
					// Runs this row's run() after layout, scrolling the list so the collapsed row
					// is back in view.
					this.post(this);
				}

				collapseButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Hides the button row by setting its height to 0; expandButtons restores WRAP_CONTENT.
		 */
		void collapseButtons() { 
			ViewGroup.LayoutParams layout=buttonRow.getLayoutParams();
			layout.height=0;
			buttonRow.setLayoutParams(layout);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		void loadWebView() {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			if (webView == null) {
				WebView webView = this.webView = new WebView(
						contentView.getContext());
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();

				if (layoutParams == null) {
					layoutParams = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				webView.setLayoutParams(layoutParams);
								
				webView.setOnTouchListener(this);
				// Cached copies are used when available; a transparent background lets the row's
				// theme color show behind the article.
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webView.setBackgroundColor(activity.getResources().getColor(
						android.R.color.transparent));
				webView.setVerticalScrollBarEnabled(false);
				CommonUtil.applyFontSize(activity.fontSize, webView);										
				contentView.addView(webView);
				activity.webViews.add(webView);
			}
			webView.setWebViewClient(new ArticleWebViewClient(this, position));
		}
		
		/**
		 * Shows this row's article in the side pane, falling back from the activity's feed to
		 * feedsById and loading the feed meta from that feed's URL; when no FeedInfo is found, the
		 * meta stays null.
		 */
		void loadContentFragment() { 
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			FeedInfo feedInfo = activity.feedInfo;
			FeedMeta feedMeta = activity.feedMeta;
			if (feedInfo == null) {
				feedInfo = activity.feedsById.get(feedId);
			}
			if (feedMeta == null) {
				feedMeta = feedInfo != null ? FeedMeta.loadMeta(getContext(),
						feedInfo.url) : feedMeta;
			}
			
			// Recorded before the transaction so bindArticle highlights this row when the list
			// rebinds.
			activity.lastArticleGuid = guid;
			// Two-pane mode replaces the fragment with a new instance to get the open transition;
			// otherwise the existing fragment just gets new data.
			if(activity.twoPane) { 
				ItemDetailsFragment fragment=ItemDetailsFragment.newInstance(activity.fragmentListener);
				activity.articleFragment=fragment;
				fragment.setItemData(author, content + "",
						feedInfo, feedMeta, activity.scaleImages, activity.isDarkTheme, null, null, articleId, feedlyId, null);
				
				activity.getFragmentManager()
					.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
					.replace(R.id.fragment_container, fragment)
					.commit();				
			} else { 
				activity.articleFragment.setItemData(author, content + "",
						feedInfo, feedMeta, activity.scaleImages, activity.isDarkTheme, null, null, articleId, feedlyId, null);
			}
		}

		/**
		 * A double tap toggles the row, the same as a list click.
		 */
		class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				super.onDoubleTap(e);
				toggleExpanded(ArticleItemView.this.position);
				return true;
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		void scrollToPosition(final int position, final int top) {
			ReaderActivity2 activity=activityRef.get();
			if (activity == null) {
				return;
			}
			if (activity.isFinishing()) {
				return;
			}
			if(!Settings.isScrollToTopOnExpand(getContext())) {
				// long expanded item
				if (top > activity.listView.getHeight()/2) {
					activity.listView.setSelectionFromTop(position,	activity.listView.getHeight()/2-5);
				} else {
					activity.listView.setSelectionFromTop(position, top);
				}
				return;
			}
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) { 
				// run() passes max(getTop(), 0), so this is true when the row's top is on screen
				// (smooth scroll) and false when it starts above the list (immediate jump).
				if (getTop() >= top) {
					activity.listView.smoothScrollToPositionFromTop(position, 5);
				} else {
					activity.listView.setSelectionFromTop(position, 5);
				}
			} else {
				activity.listView.setSelectionFromTop(position, 5);
			}
		}

		@Override
		public void run() {
				scrollToPosition(position, getTop() > 0 ? getTop() : 0);
		}

		/**
		 * The muted color is used only for rows that are read and collapsed; read must already be
		 * set, because it is consulted here.
		 */
		public void setDate(CharSequence date) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}			
			dateView.setText(date);
			if(activity.isDarkTheme) {
				dateView.setTextColor(read && !expanded ? COLOR_TEXT_MUTED : COLOR_TEXT_LIGHT);
			} else {
				dateView.setTextColor(read && !expanded ? COLOR_TEXT_GREY : COLOR_TEXT_DARK);
			}
		}

		/**
		 * A titleSize of 0 means no override, so the layout's size stays.
		 */
		public void setTitleText(CharSequence text) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			titleView.setText(text);
			if(activity.titleSize!=0) { 
				titleView.setTextSize(activity.titleSize);
			}
		}

		/**
		 * Does nothing while action buttons are hidden, so the row keeps the 0 height set by
		 * collapseButtons.
		 */
		void expandButtons() {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			if(!activity.showActionButtons) { 
				return;
			}
			ViewGroup.LayoutParams layoutParams=buttonRow.getLayoutParams();
			layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			buttonRow.setLayoutParams(layoutParams);
		}

		/**
		 * Stores the article content and applies the expanded or collapsed look; a row binds
		 * expanded when its guid is in expandedItems, or when the feed expands on open and the
		 * guid is not in collapsedItems.
		 */
		public void bindArticle(CharSequence article, boolean isRead, String guid) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			
			this.guid = guid;
			// Compares the new article with the content stored at the previous bind; a null
			// article always counts as changed.
			boolean contentChanged=false;
			if(article==null || !article.equals(content)) {				
				contentChanged=true;
			}
			content = article;

			// Missing content becomes a short themed placeholder paragraph; otherwise embedded
			// objects are stripped unless plugins are allowed.
			if (content == null) {
				content = "<p style='color:"
						+ (activity.isDarkTheme ? "#666666" : "#999999")
						+ "'>"
						+ getContext().getString(R.string.no_content_article)
						+ "</p>";
			} else if (!Settings.isAllowPlugins(getContext())) {
				content = CommonUtil.removeEmbeddedObjects(content + "");
			}

			boolean autoExpand = activity.feedMeta != null
					&& activity.feedMeta.expandOnOpen;

			// A list with exactly one article expands it automatically unless the user collapsed
			// it.
			if (activity.adapter.getCount() == 1
					&& !activity.collapsedItems.contains(ArticleItemView.this.guid)) {
				// expand any single articles
				activity.expandedItems.add(ArticleItemView.this.guid);
			}

			// In two-pane mode the row shown in the side pane gets a tinted background; all other
			// rows stay transparent.
			setBackgroundColor((activity.twoPane && guid.equals(activity.lastArticleGuid)) ? Color
					.parseColor(activity.isDarkTheme ? "#33545352" : "#33949392") : Color
					.TRANSPARENT); // for two-pane mode

			// && binds tighter than ||, so this reads (autoExpand and not collapsed) or explicitly
			// expanded.
			if (autoExpand && !activity.collapsedItems.contains(this.guid)
					|| activity.expandedItems.contains(this.guid)) {
				// read inline
				expanded=true;
				activity.expandedItem = this;

				// The WebView is reloaded only when the content changed, no WebView exists yet, or
				// it has zero height; the tag check still skips reloading the same guid.
				if (contentChanged || webView==null || webView.getHeight()==0) {					
					loadWebView();
					contentContainer.setVisibility(View.VISIBLE);					
					if(!this.guid.equals(webView.getTag())) { 
						loadWebContent();
					}
				} 
				// In two-pane mode inline content stays hidden because the fragment shows the
				// article.
				contentContainer.setVisibility(activity.twoPane ? View.GONE : View.VISIBLE);
				if (activity.showActionButtons) {
					expandButtons();
					collapseButton.setVisibility(activity.twoPane ? View.GONE : View.VISIBLE);
				} else {
					collapseButtons();
					collapseButton.setVisibility(View.GONE);
				}
				if (mediaLayout != null && hasMedia) {
					mediaLayout.setVisibility(View.VISIBLE);
				}
				if (activity.compressedTitles) {
					this.statusLine.setVisibility(View.VISIBLE);
				}

				titleView
						.setTextColor(activity.isDarkTheme ? COLOR_TEXT_LIGHT
								: COLOR_TEXT_DARK);

				// A green dot marks unread and a grey dot marks read, both when expanded and when
				// collapsed.
				if (isRead) {
					statusDot.setImageResource(R.drawable.grey_dot);
				} else {
					statusDot.setImageResource(R.drawable.green_dot);
				}
				moreButton.setVisibility(View.VISIBLE);

			} else {
				// In the collapsed branch the title color also shows the read state, muted for
				// read rows.
				expanded=false;
				collapseButtons();

				contentContainer.setVisibility(View.GONE);
				if (activity.compressedTitles) {
					this.statusLine.setVisibility(View.GONE);
				}
				if (mediaLayout != null) {
					mediaLayout.setVisibility(View.GONE);
				}
				if (isRead) {
					statusDot.setImageResource(R.drawable.grey_dot);
					titleView
							.setTextColor(activity.isDarkTheme ? COLOR_TEXT_MUTED
									: COLOR_TEXT_GREY);
				} else {
					statusDot.setImageResource(R.drawable.green_dot);
					titleView
							.setTextColor(activity.isDarkTheme ? COLOR_TEXT_LIGHT
									: COLOR_TEXT_DARK);
				}

				collapseButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.GONE);
			}

		}

		/**
		 * Reads the enclosure columns; a row has media only when enclosureUrl is non-empty, and
		 * only then are mediaUrl, mediaLength and mediaFileName set.
		 */
		@SuppressLint("Range")
		void bindMedia(Cursor cursor) {
			enclosureUrl = cursor.getString(cursor.getColumnIndex("enclosureUrl"));
			long mediaLength = cursor.getLong(cursor.getColumnIndex("enclosureLength"));
			enclosureType = cursor.getString(cursor.getColumnIndex("enclosureType"));
			if (enclosureUrl != null && enclosureUrl.length() > 0) {
				mediaUrl = enclosureUrl;
				Uri mediaUri = Uri.parse(mediaUrl);

				this.hasMedia = true;
				this.mediaLength = mediaLength;
				mediaFileName = mediaUri.getLastPathSegment();
				// A file name ending in m4v is stored under an mp4 name, and both this check and
				// the click handler look for that name.
				if (mediaFileName != null && mediaFileName.endsWith("m4v")) {
					mediaFileName = mediaFileName.replace("m4v", "mp4");
				}

				File mediaDir = new File(Environment.getExternalStorageDirectory(), "media");
				File mediaFile = new File(mediaDir, mediaFileName);
				// Labelled cached when the local file is non-empty and at least half the declared
				// length: for 10,000,000 declared bytes, a 6,000,000-byte file counts and a
				// 4,000,000-byte file does not.
				boolean cached = mediaFile.exists() && mediaFile.length() > 0 && mediaFile.length() >= mediaLength / 2;				
				
				// set title and caption
				TextView titleView = (TextView) mediaLayout.findViewById(R.id.media_title);
				String title = getResources().getString(R.string.media_file);
				if (enclosureType != null) {
					title += " (" + enclosureType + ")";
				}
				if (cached) {
					title += " <i>[cached]</i><br/>";
				} else {
					title += "<br/>";
				}
				title += "<b>" + mediaFileName + "</b>";

				if (mediaLength > 0) {
					title += " (" + CommonUtil.formatFileSize(mediaLength) + ")";
				}

				// The caption is HTML, so the type, the cached flag, the bold file name and the
				// size render through Html.fromHtml.
				titleView.setText(Html.fromHtml(title));
				mediaLayout.setOnClickListener(mediaListener);
			} else {
				this.hasMedia = false;
				mediaLayout.setVisibility(View.GONE);
			}
		}

		final View.OnClickListener mediaListener = new View.OnClickListener() {
			public void onClick(View v) {
				Uri mediaUri = Uri.parse(enclosureUrl);
				File dir=Environment.getExternalStorageDirectory();
				File mediaDir = new File(dir, "media");
				File file = new File(mediaDir, mediaFileName);
				if(file.exists() && file.length()==mediaLength) {
					mediaUri = Uri.parse("file://"+mediaDir.getAbsolutePath()+"/"+mediaFileName);
				}
				Intent mediaIntent = new Intent(Intent.ACTION_VIEW, mediaUri);

				String type = enclosureType;
				if (type != null) {
					if (type.startsWith("video/")) {
						type = "video/*";
					} else if (type.startsWith("audio/")) {
						type = "audio/*";
					} else if (type.startsWith("image/")) {
						type = "image/*";
					}
					mediaIntent.setDataAndType(mediaUri, type);
				} else {
					mediaIntent.setData(mediaUri);
				}
				try {
					getContext().startActivity(mediaIntent);
				} catch (ActivityNotFoundException e) {					
					try {
						getContext().startActivity(new Intent(Intent.ACTION_VIEW, mediaUri));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getContext(),
								R.string.podcast_playback_failed,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		/**
		 * Falls back to relatedLink when link is null; with neither, a toast reports the invalid
		 * link.
		 */
		final View.OnClickListener openLinkListener = new View.OnClickListener() { 
			public void onClick(View v) {
				String link=ArticleItemView.this.link;
				if(link==null) {
					link=ArticleItemView.this.relatedLink;
				}
				if (link != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(link));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					getContext().startActivity(intent);
				} else {
					Toast.makeText(getContext(), R.string.invalid_link,
							Toast.LENGTH_LONG).show();
				}
			}
		};
		/**
		 * Uses the same link fallback as openLinkListener but opens the page through
		 * CommonUtil.openInWebLight.
		 */
		final View.OnClickListener mobilizeListener = new View.OnClickListener() { 
			public void onClick(View v) {
				String link = ArticleItemView.this.link;
				if (link == null) {
					link = ArticleItemView.this.relatedLink;
				}
				Context context = getContext();
				if (link != null) {
					CommonUtil.openInWebLight(context, link);
				} else {
					Toast.makeText(context, R.string.invalid_link,Toast.LENGTH_LONG).show();
				}				
			}
		};
		/**
		 * Shares only link, without the relatedLink fallback; exceptions from the chooser are
		 * caught and ignored.
		 */
		final View.OnClickListener shareListener = new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (ArticleItemView.this.link != null) {
						shareLink(getContext(), titleText, ArticleItemView.this.link);
					} else {
						Toast.makeText(getContext(), R.string.invalid_link,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
				}
			}
		};
		/**
		 * Opens the comments feed in PreviewFeedActivity with a custom action; does nothing when
		 * the row has no comments URL.
		 */
		final View.OnClickListener commentsListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (commentsUrl != null) {
					Intent intent = new Intent(
							"com.valrebex.VIEW_COMMENTS", Uri
									.parse(commentsUrl), getContext(),
							PreviewFeedActivity.class);
					getContext().startActivity(intent);
				}
			}
		};
		/**
		 * Writes the unread state to the store, then opens the fullscreen reader, which sets
		 * returnedFromFullscreen so onResume rebinds the rows.
		 */
		final View.OnClickListener fullscreenListener = new View.OnClickListener() {
			public void onClick(View v) {
				ReaderActivity2 activity=activityRef.get();
				if(activity==null) { 
					return;
				}
				new FeedItemStore(getContext()).markUnread(articleId);
				activity.openFullscreen(articleId);
			}
		};

		/**
		 * Calls the WebView's onPause or onResume by reflection: pause when the row shrinks while
		 * collapsed, resume when it grows while expanded; other size changes and any reflection
		 * failure are ignored.
		 */
		@Override
		protected void onSizeChanged(int w,int h,int oldw,int oldh) { 
			super.onSizeChanged(w,h,oldw,oldh);
			if(webView==null) { 
				return;
			}
			Method method=null;
			try {
				if(h<oldh && !expanded) { 
					method=webView.getClass().getMethod("onPause", null);
				} else if(h>oldh && expanded) { 
					method=webView.getClass().getMethod("onResume", null);
				} else {
					return;
				}
				method.invoke(webView, null);
			} catch(Exception e) { 
				
			}
		}
		
		/**
		 * Renders the article HTML into the row's WebView, resolving relative URLs against a feed
		 * URL and wrapping the content with the body tag, a source line and, when scaling images,
		 * a style head and stripped width and height styles.
		 */
		void loadWebContent() { 
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			String content=this.content.toString();
			String url = activity.feedUrl;
			FeedInfo feedInfo=null;
			// In a category view, feedUrl is null, so the row's own feed supplies the base URL.
			if(url == null) {
				feedInfo = activity.feedsById.get(feedId);
				if (feedInfo != null) {
					url = feedInfo.url;
				}
			}
			// In the starred view feedUrl is "starred:", so the block above is skipped and the
			// row's feed URL replaces it when the feed id is known.
			if(activity.isStarredView && feedId>0) { 
				feedInfo=activity.feedsById.get(feedId);
				if(feedInfo!=null) { 
					url=feedInfo.url;
				}
			}
			if(url!=null) { 
				// load images via feed URL
				content=CommonUtil.resolveUrls(content, url);
			}
			String styleHead = activity.scaleImages ? CommonUtil.getStyleHeadHtml() : null;
			String bodyTag = CommonUtil.buildBodyTag(activity,false);
			// The tag is set before loading so later binds and toggles can tell that this guid is
			// already shown.
			webView.setTag(guid);
			String feedTitle=feedInfo!=null ? feedInfo.title : null;
			webView.loadDataWithBaseURL(
					null, "<html>" + (activity.scaleImages ? (styleHead+bodyTag) : bodyTag) 
					+ CommonUtil.buildSourceHtml(author, feedTitle) 
					+ (activity.scaleImages ? CommonUtil.removeWidthStyles(CommonUtil.removeHeightStyles(content)) : content) + "</body></html>",
					"text/html", "utf-8", null);			
		}
	}

	/**
	 * Holds its row weakly; after the first finished page it posts the row's scroll, and it sends
	 * every link tap out of the WebView.
	 */
	static class ArticleWebViewClient extends WebViewClient {
		WeakReference<ArticleItemView> itemRef;
		boolean pageLoaded;
		
		ArticleWebViewClient(ArticleItemView item, int position) { 
			itemRef=new WeakReference<ArticleItemView>(item);
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// pageLoaded makes only the first onPageFinished post the scroll; later calls for the
			// same client do nothing.
			if(!pageLoaded) { 
				pageLoaded=true;
				ArticleItemView item=itemRef.get();
				if(item!=null) { 
					view.post(item);											
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		
		/**
		 * Every navigation becomes an external ACTION_VIEW intent, and returning true keeps the
		 * WebView on the article; a failure to start an activity is only logged.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				view.getContext().startActivity(intent);
			} catch (RuntimeException t) {
				Log.e("ReaderActivity2","Unable to startActivity for URL viewing");
			}
			return true;
		}
	}

	/**
	 * Builds ArticleItemView rows from the article cursor; the context passed in must be a
	 * ReaderActivity2 because it is cast, and automatic requery is off.
	 */
	static class ArticleAdapter extends CursorAdapter {		
		WeakReference<ReaderActivity2> activityRef;
		
		public ArticleAdapter(Context context, Cursor c) {
			super(context, c, false);
			activityRef=new WeakReference<ReaderActivity2>((ReaderActivity2) context);
		}

		@SuppressLint("Range")
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return;
			}
			ArticleItemView item = (ArticleItemView) view;
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			item.articleId = id;
			item.position = cursor.getPosition();
			String title = cursor.getString(cursor.getColumnIndex("title"));
			CharSequence titleString;
			if (title != null) {
				titleString = Html.fromHtml(title);
			} else {
				titleString = context.getString(R.string.title_unknown);
			}
			item.setTitleText(titleString);

			String content = cursor.getString(cursor.getColumnIndex("content"));
			String guid = cursor.getString(cursor.getColumnIndex("guid"));

			Boolean isRead = null;
			Boolean isStarred = null;
			// Cached state from ArticleStateCache wins over the cursor; each flag falls back to
			// the cursor column only when the cache has no entry or that field is null.
			ArticleStateCache.ArticleState status=ArticleStateCache.get(id);
			if(status!=null) { 
				isRead=status.read;
				isStarred=status.starred;
			}
			if(isRead==null) { 
				isRead=cursor.getInt(cursor.getColumnIndex("isRead"))==1;
			}
			// Set before setDate, which chooses the date color from read and expanded.
			item.read = isRead;
			if(isStarred==null) { 
				isStarred=cursor.getInt(cursor.getColumnIndex("isStarred"))==1;
			}
			item.starred = isStarred;

			item.starView
					.setImageResource(isStarred ? R.drawable.star_on
							: R.drawable.star_off);

			long pubDate = cursor.getLong(cursor.getColumnIndex("pubDate"));
			item.setDate(CommonUtil.formatRelativeDate(new Date(pubDate),activity.showAbsoluteDates, context));
			item.bindArticle(content, isRead, guid);
			item.titleText = titleString;
			item.author = cursor.getString(cursor.getColumnIndex("author"));
			item.link = cursor.getString(cursor.getColumnIndex("link"));
			item.relatedLink = cursor.getString(cursor.getColumnIndex("linkRelated"));
			item.commentsUrl = cursor.getString(cursor.getColumnIndex("commentsRss"));
			item.hasComments = item.commentsUrl != null;
			item.commentsButton.setVisibility(item.commentsUrl == null ? View.GONE
					: View.VISIBLE);

			long feedId = cursor.getLong(cursor.getColumnIndex("feedId"));
			item.feedId = feedId;
			item.feedlyId = cursor.getString(cursor.getColumnIndex("feedlyId"));
	
			// The cached favicon of the row's feed is used when feedsById knows the feed;
			// otherwise the placeholder icon is shown.
			Bitmap icon=null; 
			FeedInfo feedInfo = activity.feedsById.get(feedId);
			if (feedInfo != null) {
				icon = FaviconCache
						.getCachedIcon(context, feedInfo.url);
			}
			ImageView favicon=item.favicon;
			if(icon!=null) { 
				favicon.setImageBitmap(icon);
			} else {
				favicon.setImageResource(R.drawable.placeholder_icon);
			}
			item.bindMedia(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return null;
			}
			
			return new ArticleItemView(parent
					.getContext(), activity);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROGRESS) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.processing_feeds, null);

			return new AlertDialog.Builder(this)
					.setTitle("Download in progress").setView(view)
					.setCancelable(true)
					.setPositiveButton("Stop Downloads", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopDownloads = true;
						}
					}).setNegativeButton("Close", null).create();
		}
		return DialogFactory.createDialog(this, id, isDarkTheme);
	}

	/**
	 * The starred view loads from the starred provider and has no single feed icon; every other
	 * view loads the feed icon, then the article list.
	 */
	void reloadList() {
		if (isStarredView) {
			new StarredListLoadTask(this).execute();
		} else {
			loadFeedIcon();
			new ArticleListLoadTask(this).execute();
		}
	}

	/**
	 * Loads the article cursor off the UI thread, downloading the feed first when the feed URL is
	 * not stored yet, then hands the cursor to the adapter and may start an update-on-open
	 * refresh.
	 */
	static class ArticleListLoadTask extends
			AsyncTask<String, Void, Cursor> {
		WeakReference<ReaderActivity2> activityRef;

		ArticleListLoadTask(ReaderActivity2 activity) {
			activityRef = new WeakReference<ReaderActivity2>(activity);
		}

		@Override
		protected void onPreExecute() {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Cursor doInBackground(String... params) {
			final ReaderActivity2 readerActivity = activityRef.get();
			if (readerActivity == null) {
				return null;
			}
			final Context context = readerActivity.getApplicationContext();
			
			boolean hideRead = Settings.isHideRead(context);

			// load feed if necessary				
			boolean requiresRefresh=false;
			String selection = null;
			String[] selectionArgs = null;
			// Selection by view: a known feed gives feedId=?, an unknown feed requests a download,
			// a category other than all items gives a feedId IN list, and all items uses no filter
			// but fills feedsById for favicons.
			if (readerActivity.feedUrl != null) {				
				FeedInfo feed = FeedStore.getFeedByUrl(context,
						readerActivity.feedUrl);
				readerActivity.feedInfo = feed;
				if (feed == null) {
					requiresRefresh = true;
				} else {
					selection = "feedId=?";
					selectionArgs = new String[] { feed.id + "" };
				}
			} else if (readerActivity.category != null) {
				if (readerActivity.category.id != CategoryInfo.ALL_ITEMS_ID) {
					// only show feeds that belong to the category
					selection = readerActivity.buildFeedIdSelection(readerActivity.category.feeds);
				} else {
					for (FeedInfo feed : FeedStore.getFeeds(context, null)) {
						readerActivity.feedsById.put(feed.id, feed);
					}
				}
			}
			if (requiresRefresh) {					
				final Feed feed = new Feed(readerActivity.feedUrl);	
				// A code of -401 after a failed load means the feed needs credentials, so the UI
				// thread opens the login dialog; other failures only toast, and the task returns
				// no cursor.
				final int responseCode=feed.loadContent(false, context, CommonUtil.createHttpClient(context), true);
				if(!feed.isSuccess()) {
					readerActivity.runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							if(readerActivity.isFinishing()) { 
								return;
							}							
							if(-HttpStatus.SC_UNAUTHORIZED==responseCode) { 
								readerActivity.promptLogin();
							} else {
								Toast.makeText(context, R.string.feed_loading_error, Toast.LENGTH_LONG).show();
							}
						}
					});
					return null;
				}
				// Stamping lastUpdated after the download keeps the update-on-open check from
				// refreshing again within the hour.
				FeedMeta meta=FeedMeta.loadMeta(context, readerActivity.feedUrl);
				meta.lastUpdated=System.currentTimeMillis();
				FeedMeta.saveMeta(context, readerActivity.feedUrl, meta);

				// the feed is downloaded, so reload the list
				FeedInfo feedInfo = FeedStore.getFeedByUrl(context, readerActivity.feedUrl);
				readerActivity.feedInfo = feedInfo;
				if (feedInfo == null) {
					return null;
				} else {					
					selection = "feedId=?";
					selectionArgs = new String[] { readerActivity.feedInfo.id + "" };					
				}
			} 
		
			// Added as its own group: a feed view becomes feedId=? AND (isRead=0).
			if (hideRead) {
				String hideCondition = "isRead=0";
				if (selection != null) {
					selection = selection + " AND (" + hideCondition + ")";
				} else {
					selection = hideCondition;
				}
			}
			ContentResolver contentResolver = context.getContentResolver();
			return contentResolver.query(Provider.articlesUri,
					FeedItemStore.columns, selection, selectionArgs, 
					"pubDate"+(Settings.isSortReversed(context)?" ASC":" DESC"));
		}

		/**
		 * Closes the cursor when the activity is gone; otherwise clears ArticleStateCache, whose
		 * entries the new cursor replaces, and changeCursor closes the previous cursor.
		 */
		@Override
		protected void onPostExecute(Cursor cursor) {
			final ReaderActivity2 activity = activityRef.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			activity.setProgressBarIndeterminateVisibility(false);
			// clear cached states
			ArticleStateCache.clear();
			if (cursor != null) {
				activity.feedMeta = activity.feedUrl != null ? FeedMeta.loadMeta(activity, activity.feedUrl) : null;
				activity.adapter.changeCursor(cursor);				
				if (activity.feedInfo != null) {
					activity.setTitle(activity.feedInfo.title);
				}

				if (activity.restoringPosition) {
					activity.restoringPosition = false;
					// Posted with no delay so the scroll runs after the adapter has laid out the
					// new rows; restoringPosition is cleared first, so this happens once.
					activity.handler.postDelayed(new Runnable() {
						public void run() {
							activity.listView.setSelectionFromTop(
									activity.lastSelectedPosition,
									activity.lastSelectedY);
						}
					}, 0);
				}
				
				activity.openArticleAt(0); // load in the fragments
				
				Context context=activity.getApplicationContext();
				
				if(activity.feedUrl!=null && Settings.isUpdateOnOpen(context)) { 
					FeedMeta meta=FeedMeta.loadMeta(context, activity.feedUrl);
					// Refreshes only when update-on-open is on, no refresh has started here yet,
					// and the last update is over an hour old: 90 minutes ago refreshes, 30
					// minutes ago does not.
					if(!activity.feedRefreshStarted && System.currentTimeMillis()-meta.lastUpdated>DateUtils.HOUR_IN_MILLIS) {
						activity.feedRefreshStarted = true;
						new FeedRefreshTask(activity).execute(activity.feedUrl);
					}					
				}
				
			} else {
				Cursor oldCursor = activity.adapter.getCursor();
				if (oldCursor != null) {
					oldCursor.close();
				}
			}
		}

	}

	/**
	 * Refreshes feeds, then reloads the list: one URL refreshes a single feed, several refresh a
	 * category, none refresh everything through Feedly sync only.
	 */
	static class FeedRefreshTask extends AsyncTask<String, Void, Void> {
		WeakReference<ReaderActivity2> activityRef;
		
		FeedRefreshTask(ReaderActivity2 activity) {
			activityRef = new WeakReference<ReaderActivity2>(activity);
		}

		@Override
		protected void onPreExecute() {
			ReaderActivity2 activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(String... params) {
			ReaderActivity2 activity = activityRef.get();
			if (activity == null) {
				return null;
			}
			Context context = activity.getApplicationContext();			
			// In the starred view only the Feedly entries are synced; no feed is downloaded.
			if (activity.isStarredView) {
				if(Settings.isFeedlySync(context)) { 
					new FeedlySyncManager(context).syncEntries(null,false);
				}
				return null;
			}				

			if (Settings.isFeedlySync(context)) {				
				// A single feed syncs read states unless its meta bypasses sync; otherwise all
				// feeds are synced, and with no URLs the task ends after syncing.
				if(params.length==1) { 
					FeedMeta meta=FeedMeta.loadMeta(activity.getApplicationContext(), params[0]);
					if(!meta.bypassGoogleReader) { 
						new FeedlySyncManager(context).markEntriesRead(params[0]);
					}
				} else {
					new FeedlySyncManager(context).markEntriesRead(null);
					if(params.length==0) { 
						return null;
					}
				}
			}
			
			final DefaultHttpClient httpClient = CommonUtil.createHttpClient(context);
			// One HTTP client is shared by all downloads; the first failing feed reports its error
			// and stops the loop.
			for (String url : params) {
				final Feed feed = new Feed(url);
				final int responseCode=feed.loadContent(false, context, httpClient,true);
				if(!feed.isSuccess()) {					
					activity.runOnUiThread(new Runnable() { 
						public void run() {
							if(activity.isFinishing()) { 
								return;
							}
							if(-HttpStatus.SC_UNAUTHORIZED==responseCode) { 
								activity.promptLogin();
							} else {								
								Toast.makeText(context, R.string.feed_loading_error, Toast.LENGTH_LONG).show();								
							}
						}	
					});
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ReaderActivity2 activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (!activity.isFinishing()) {
				activity.setProgressBarIndeterminateVisibility(false);
				activity.reloadList();
			}
		}
	}

	/**
	 * Opens the credentials dialog pre-filled from the current feed's meta; the answer arrives in
	 * onSave or onCancel.
	 */
	void promptLogin() { 
		// prompt for credentials 
		FeedMeta meta=FeedMeta.loadMeta(this, feedUrl);
		CredentialsDialog.newInstance(this,meta.getUsername(), meta.getPassword(), isDarkTheme)
			.show(getFragmentManager(), "dialog");
	}		

	/**
	 * Called when fetchIconAsync finishes; reads the freshly cached icon for the action bar.
	 */
	@Override
	public void onIconLoaded(String iconUrl) {
		setActionBarIcon(FaviconCache.getCachedIcon(this, iconUrl));
	}

	/**
	 * Shows the cached icon at once (placeholder when null) and fetches it only when missing and
	 * the network is allowed under the Wi-Fi-only setting.
	 */
	void loadFeedIcon() {
		if (feedUrl != null) {
			Bitmap icon = FaviconCache.getCachedIcon(this, feedUrl);
			if (icon == null && CommonUtil.isNetworkAvailable(this, Settings.isWifiOnly(this))) {
				FaviconCache.fetchIconAsync(this, feedUrl, this);
			}
			setActionBarIcon(icon);
		}
	}

	/**
	 * Builds the action bar icon as a rounded colored square with the favicon scaled to 15 dp and
	 * inset 3 dp: at density 2 that is a 30 px bitmap, a 4 px radius and a 6 px inset.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setActionBarIcon(Bitmap bitmap) {
		float density=getResources().getDisplayMetrics().density;
		Drawable layers[]=new Drawable[2];
		PaintDrawable mask=new PaintDrawable(ContextCompat.getColor(this, isDarkTheme ? R.color.bg_icon : R.color.bg_icon_light));
		mask.setCornerRadius(2*density);
		layers[0]=mask;
		if(bitmap!=null) { 
			int size=(int)(15*density);
			bitmap = Bitmap.createScaledBitmap(
					bitmap, size, size, true);
			layers[1]=new BitmapDrawable(getResources(),bitmap);
		} else { 
			layers[1]=placeholderIcon;
		}
		LayerDrawable drawable = new LayerDrawable(layers);
		
		int px=(int)(3*density);
		drawable.setLayerInset(1, px, px, px, px);
		getSupportActionBar().setIcon(drawable);
	}
	
	/**
	 * Writes the read state to the store; only when exactly one row changed is the Feedly id
	 * queued for onPause.
	 */
	static class MarkReadTask extends AsyncTask<Long, Void, Void> {		
		String feedlyId;
		WeakReference<ReaderActivity2> activityRef; 
		
		MarkReadTask(ReaderActivity2 activity, String feedlyId) {
			activityRef=new WeakReference<ReaderActivity2>(activity);
			this.feedlyId=feedlyId;
		}
		
		@Override
		protected Void doInBackground(Long... params) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return null;
			}
			final FeedItemStore articleDb = new FeedItemStore(activity.getApplicationContext());
			if(1==articleDb.markRead(params)) { 
				if(feedlyId!=null) { 
					// on the UI thread, where onPause and markUnread use the set
					activity.runOnUiThread(() -> activity.pendingFeedlyIds.add(feedlyId));
				}
			}
			return null;
		}
	};
	
	/**
	 * Rebinds the list and, in every view except starred, starts the store write only when
	 * ArticleStateCache.markRead returns true, so repeated calls for one article write once.
	 */
	void markRead(long articleId, String feedlyId) {
		if(isStarredView) { 
			return;
		}
		adapter.notifyDataSetChanged();
		if(ArticleStateCache.markRead(articleId)) { 			
			new MarkReadTask(this,feedlyId).execute(articleId);
		}
	}

	/**
	 * Clears the read flag of one article in the store.
	 */
	static class MarkUnreadTask extends AsyncTask<Long, Void, Void> {		
		WeakReference<ReaderActivity2> activityRef; 		
		
		MarkUnreadTask(ReaderActivity2 activity) {
			activityRef=new WeakReference<ReaderActivity2>(activity);			
		}
		
		@Override
		protected Void doInBackground(Long... params) {
			ReaderActivity2 activity=activityRef.get();
			if(activity==null) { 
				return null;
			}
			final FeedItemStore articleDb = new FeedItemStore(activity.getApplicationContext());
			articleDb.markUnread(params[0]);
			return null;
		}

	};

	/**
	 * A Feedly id still queued in pendingFeedlyIds is simply dropped, so Feedly never hears of the
	 * read; otherwise Feedly is told to keep the item unread.
	 */
	void markUnread(long articleId, String feedlyId) {
		if(isStarredView) { 
			return;
		}
		ArticleStateCache.setUnread(articleId);
		adapter.notifyDataSetChanged();
		new MarkUnreadTask(this).execute(articleId);

		if(feedlyId!=null) { 
			if(!pendingFeedlyIds.remove(feedlyId)) { 
				FeedlyService.keepItemsUnread(this, feedlyId);
			}					
		}
	}

	/**
	 * Passes the same scope, the feed URI or the category, plus the article id, so the fullscreen
	 * reader can page through the same articles.
	 */
	void openFullscreen(long articleId) {
		Intent intent = new Intent(this, FullscreenCursorView.class);

		if (feedUrl != null) {
			intent.setData(Uri.parse(feedUrl));
		} else if(category!=null) {
			intent.putExtra("category", category);
		}
		intent.putExtra("articleId", articleId);
		startActivity(intent);
		returnedFromFullscreen = true;
	}

	/**
	 * Builds an IN list and records each feed in feedsById: feeds with ids 3 and 7 give feedId IN
	 * (3, 7); the separator count uses category.feeds, which is the list both callers pass.
	 */
	String buildFeedIdSelection(List<FeedInfo> feeds) {
		int index = 0;
		String sql = "feedId IN (";
		for (FeedInfo feed : feeds) {
			sql += feed.id;
			index++;
			if (index < category.feeds.size()) {
				sql += ", ";
			}
			feedsById.put(feed.id, feed);
		}
		sql += ")";
		return sql;
	}
	
	/**
	 * Deletes every article in the current scope in the background; the single-row delete is in
	 * onContextItemSelected.
	 */
	void deleteArticles() {
		new ArticleActionTask(this).execute(ACTION_DELETE);
	}

	/**
	 * The cache and pending Feedly ids are cleared because the bulk update and the feed-level
	 * Feedly calls below cover them.
	 */
	void markAllRead() {
		// set current articles to read
		ArticleStateCache.clear();
		pendingFeedlyIds.clear();
		new ArticleActionTask(this).execute(ACTION_READ);

		// sync with Feedly
		if (Settings.isFeedlySync(this)) {
			// Feedly scope follows the list: one feed, the category's feed ids, or all feeds.
			if(feedUrl!=null && feedInfo!=null) { 
				FeedlyService.markFeedsRead(this, feedInfo.id);
			} else if(category!=null && category.feeds!=null && category.id!=CategoryInfo.ALL_ITEMS_ID) { 
				long[] feedIds=new long[category.feeds.size()];
				int i=0;
				for(FeedInfo feedInfo : category.feeds) { 
					feedIds[i++]=feedInfo.id;
				}
				FeedlyService.markFeedsRead(this,feedIds);
			} else { 
				FeedlyService.markFeedsRead(this);
			}			
		}
		// Finishing here is fine while the task runs, because its onPostExecute reloads only when
		// not finishing.
		if(Settings.isMarkAllReadCloses(this)) { 
			finish();
		}		
	}

	void markAllUnread() {
		ArticleStateCache.clear();
		new ArticleActionTask(this).execute(ACTION_UNREAD);
	}

	/**
	 * Applies delete, mark read or mark unread to the whole current scope on the matching
	 * provider, then reloads the list; the filter matches ArticleListLoadTask's scope.
	 */
	static class ArticleActionTask extends AsyncTask<Integer, Void, Void> {
		WeakReference<ReaderActivity2> activityRef;

		ArticleActionTask(ReaderActivity2 activity) {
			activityRef = new WeakReference<ReaderActivity2>(activity);
		}

		@Override
		protected void onPreExecute() {
			Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			activity.setProgressBarIndeterminateVisibility(true);
		}

		@SuppressLint("Range")
		@Override
		protected Void doInBackground(Integer... params) {
			final ReaderActivity2 activity = activityRef.get();
			if (activity == null) {
				return null;
			}
			ContentResolver contentResolver = activity.getContentResolver();
			Uri articlesUri=activity.isStarredView ? Provider.starredUri : Provider.articlesUri;
			String selection = null;
			String[] selectionArgs = null;
			if (activity.feedInfo != null) {
				selection = "feedId=?";
				selectionArgs = new String[] { activity.feedInfo.id + "" };
			} else if (activity.category != null && activity.category.id != CategoryInfo.ALL_ITEMS_ID) {
				selection = activity.buildFeedIdSelection(activity.category.feeds);
			}
			switch (params[0]) {
			case ACTION_DELETE: {				
				contentResolver.delete(articlesUri,	selection, selectionArgs);
				break;
			}
			case ACTION_READ: {
				ContentValues values = new ContentValues();
				values.put("isRead", 1);
				// Only rows that actually change are updated, for example feedId=? AND isRead=0.
				selection = selection != null ? selection + " AND isRead=0" : "isRead=0";
				contentResolver.update(articlesUri, values, selection,selectionArgs);
				break;
			}
			case ACTION_UNREAD: {
				ContentValues values = new ContentValues();
				values.put("isRead", 0);
				selection = selection != null ? selection + " AND isRead=1" : "isRead=1";
				contentResolver.update(articlesUri, values, selection,selectionArgs);

				if (Settings.isFeedlySync(activity.getApplicationContext())) {
					// read on the UI thread, which binds the list from the same cursor
					activity.runOnUiThread(() -> {
						if (activity.adapter == null) {
							return;
						}
						// Sends keep-unread for at most the first 100 rows of the cursor the list
						// currently shows, skipping rows without a Feedly id.
						int size = Math.min(activity.adapter.getCount(), 100);
						List<String> ids = new ArrayList<String>();
						for (int i = 0; i < size; i++) {
							Cursor cursor = activity.adapter.getCursor();
							if (cursor.moveToPosition(i)) {
								String feedlyId = cursor.getString(cursor.getColumnIndex("feedlyId"));							
								if (feedlyId != null) {
									ids.add(feedlyId);
								}
							}
						}
						if (ids.size() > 0) {
							FeedlyService.keepItemsUnread(activity.getApplicationContext(), ids.toArray(new String[ids.size()]));
						}
					});
				}
			}
			default:
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ReaderActivity2 activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (!activity.isFinishing()) {
				activity.reloadList();
			}
		}
	}

	/**
	 * Stars an article in the store together with its feed URL; the parameters are the article id
	 * and then the feed id.
	 */
	static class StarTask extends AsyncTask<Long, Void, Void> {
		WeakReference<Context> contextRef;
		String url;
		/** Set in the starred view, where the row's id is the starred row's: the article is found by it and its feed. */
		String guid;

		StarTask(Context context, String url) {
			this.url = url;
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		protected Void doInBackground(Long... params) {
			Context context = contextRef.get();
			if (context == null) {
				return null;
			}
			final FeedItemStore articleDb = new FeedItemStore(context);
			articleDb.starItem(guid != null ? articleDb.findArticleId(guid, params[1]) : params[0], url);
			return null;
		}
	};

	/**
	 * Unstars by guid, the only parameter; does nothing without one or once the context is gone.
	 */
	static class UnstarTask extends AsyncTask<String, Void, Void> {
		WeakReference<Context> contextRef;

		UnstarTask(Context context) {
			contextRef = new WeakReference<Context>(context);
		}

		@Override
		protected Void doInBackground(String... params) {
			Context context = contextRef.get();
			if (params.length > 0 && context != null) {
				final FeedItemStore articleDb = new FeedItemStore(context);
				articleDb.unstarItem(params[0]);
			}
			return null;
		}
	};

	/**
	 * Updates ArticleStateCache and Feedly at once and the store in the background; when no
	 * FeedInfo can be found, the star is cached and sent to Feedly but not stored.
	 */
	void toggleStar(ArticleItemView view) {
		long articleId = view.articleId;
		if (view.starred) {
			// use guid to unstar
			new UnstarTask(this).execute(view.guid);
			ArticleStateCache.clearStarred(articleId);
			if (view.feedlyId != null) {
				FeedlyService.markItemsUnsaved(this, view.feedlyId);
			}
		} else {
			// use the feedInfo when possible, otherwise
			// map the feed
			FeedInfo feedInfo = this.feedInfo;
			if (feedInfo == null) {
				feedInfo = feedsById.get(view.feedId);
			}
			if (feedInfo != null) {
				StarTask starTask = new StarTask(this, feedInfo.url);
				if ("starred:".equals(feedUrl)) starTask.guid = view.guid;
				starTask.execute(articleId, feedInfo.id);
			}
			ArticleStateCache.setStarred(articleId);
			if (view.feedlyId != null) {
				FeedlyService.markItemsSaved(this, view.feedlyId);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shared by every row's star; the row comes from the view's tag.
	 */
	final View.OnClickListener starClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof ArticleItemView) {
				toggleStar((ArticleItemView) tag);
			}
		}
	};

	// starred list loader		
	static class StarredListLoadTask extends
			AsyncTask<Void, Void, Cursor> {
		WeakReference<ReaderActivity2> activityRef;
		Map<Long, FeedInfo> feedsById = new HashMap<Long, FeedInfo>();
		
		StarredListLoadTask(ReaderActivity2 activity) {
			activityRef = new WeakReference<ReaderActivity2>(activity);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			final ReaderActivity2 activity = activityRef.get();
			if (activity == null) {
				return null;
			}
			Context context=activity.getApplicationContext();
							
			for (FeedInfo feed : FeedStore.getFeeds(context, null)) {
				feedsById.put(feed.id, feed);
			}
			ContentResolver contentResolver = context.getContentResolver();
			return contentResolver.query(Provider.starredUri,
					ARTICLE_PROJECTION, null, null, "pubDate"+(Settings.isSortReversed(context)?" ASC":" DESC"));
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			final ReaderActivity2 activity = activityRef.get();
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			activity.setProgressBarIndeterminateVisibility(false);
			activity.feedsById = feedsById;
			ArticleStateCache.clear();
			Cursor oldCursor = activity.adapter.swapCursor(cursor);
			if (oldCursor != null) {
				oldCursor.close();
			}
			activity.setTitle(R.string.starred_items);
			activity.openArticleAt(0);
		}

	}

	@SuppressLint("Range")
	void openArticleAt(int position) {
		if(articleFragment==null) { 
			return;
		}
		if (adapter.getCount() <= position) {
			return;
		}		
		Cursor cursor = (Cursor) adapter.getItem(position);
		String guid = cursor.getString(cursor
				.getColumnIndex("guid"));
		if(twoPane && expandedItems.size()==0) { 
			expandedItems.add(guid);
		}
		lastArticleGuid=guid;
	
		String author=cursor.getString(cursor.getColumnIndex("author")); 
		String content = cursor.getString(cursor
				.getColumnIndex("content"));	
		long feedId = cursor.getLong(cursor
				.getColumnIndex("feedId"));
		FeedInfo feedInfo = this.feedInfo;
		if(feedInfo == null) {
			feedInfo=feedsById.get(feedId);
		}
		FeedMeta feedMeta = null;
		String rowFeedUrl=null;
		// In the starred view without a known feed, the row's feedUrl column is used to look the
		// feed up directly.
		if(feedInfo==null && isStarredView) { 
			rowFeedUrl=cursor.getString(cursor.getColumnIndex("feedUrl"));
			if(rowFeedUrl!=null) { 
				// lookup on the fly
				feedInfo = FeedStore.getFeedByUrl(this, rowFeedUrl);
			}
		}
		if(feedInfo!=null || rowFeedUrl!=null) { 
			feedMeta = FeedMeta.loadMeta(getApplicationContext(),feedInfo!=null ? feedInfo.url : rowFeedUrl);
		}
		long articleId=cursor.getLong(cursor.getColumnIndex("_id"));		
		String feedlyId=cursor.getString(cursor.getColumnIndex("feedlyId"));
		if(content!=null && !Settings.isAllowPlugins(getApplicationContext())) { 
			content=CommonUtil.removeEmbeddedObjects(content);
		}
		articleFragment.setItemData(author,content, feedInfo, feedMeta, scaleImages, isDarkTheme, null, null, articleId, feedlyId, null);
	}
	
	
	/**
	 * articleFragment is null when the layout has no fragment container; lastArticleGuid is the
	 * article last sent to the pane; twoPane is true while that pane is visible.
	 */
	ItemDetailsFragment articleFragment; 
	String lastArticleGuid;
	boolean twoPane;
	
	/**
	 * Once the fragment is ready, its item is marked read with the fragment's item and entry ids.
	 */
	final ItemDetailsFragment.ReadyListener fragmentListener=new ItemDetailsFragment.ReadyListener() { 		
		@Override
		public void onReady(ItemDetailsFragment fragment) {
			ReaderActivity2.this.markRead(fragment.getItemId(),fragment.getEntryId());
		}		
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			Intent intent = new Intent("requestClearWebCache");
			intent.setClass(this, UpdateService.class);
			startService(intent);
		}
		MainApp.pauseMainList();
		WidgetProvider.updateWidgets(getApplicationContext(), feedUrl, true);
		if(pendingFeedlyIds.size()>0) { 
			Context context=getApplicationContext();
			FeedlyService.markItemsRead(context, pendingFeedlyIds.toArray(new String[pendingFeedlyIds.size()]));
			pendingFeedlyIds.clear();
		}
		
		for (WebView webView : webViews) {
			CommonUtil.pauseWebView(webView);
		}		
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onResume() {
		// Font sizes and the action-button setting are read again on every resume, so values
		// changed while paused take effect.
		super.onResume();
		MainApp.resumeMainList();
		SharedPreferences preferences=CommonUtil.getPreferences(this);
		fontSize=Settings.getFontSize(this);
		titleSize=Settings.getTitleFontSize(this);
		try {
			showActionButtons = preferences.getBoolean("action_buttons", true);
		} catch (Exception t) { 
		}
		if(returnedFromFullscreen) { 
			returnedFromFullscreen=false;
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for(WebView webView : webViews) { 
			webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
			webView.getSettings().setJavaScriptEnabled(false);
			webView.setWebViewClient(null);				
			if(webView.getParent()!=null) { 
				((ViewGroup)webView.getParent()).removeAllViews();
			}
			webView.destroy();		
		}
		webViews = null;
		listView=null;
		// closes the article cursor
		adapter.changeCursor(null);
		adapter=null;
		feedsById=null;
		contextItem=null;
		collapsedItems=null;
		handler=null;
		feedInfo=null;
		feedMeta=null;
		
		ArticleStateCache.unregister(this);
		
		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("expandedItems", expandedItems);
		outState.putSerializable("collapsedItems", collapsedItems);
		if (listView.getChildCount() > 0) {
			outState.putInt("lastSelectedPosition",
					listView.getFirstVisiblePosition());
			outState.putInt("lastSelectedY", listView.getChildAt(0).getTop());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.read_feed_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.toggle_buttons).setTitle(showActionButtons ? R.string.hide_buttons : R.string.show_buttons);
		MenuItem sortItem=menu.findItem(R.id.toggle_sort);		
		sortItem.setTitle(Settings.isSortReversed(this) ? R.string.new_first : R.string.old_first);	
		
		menu.findItem(R.id.reload_feed).setIcon(isDarkTheme ? R.drawable.ic_refresh_white_24dp : R.drawable.ic_refresh_black_24dp);
		menu.findItem(R.id.mark_all_read).setIcon(isDarkTheme ? R.drawable.ic_done_all_white_24dp : R.drawable.ic_done_all_black_24dp);
						
		if (isStarredView) {
			menu.findItem(R.id.mark_all_read).setVisible(false);
			menu.findItem(R.id.mark_all_unread).setVisible(false);
			menu.findItem(R.id.hide_read).setVisible(false);
			menu.findItem(R.id.show_read).setVisible(false);
		} else {
			boolean hideRead = Settings.isHideRead(this);
			menu.findItem(R.id.hide_read).setEnabled(!hideRead);
			menu.findItem(R.id.show_read).setEnabled(hideRead);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reload_feed:
			setProgressBarIndeterminateVisibility(true);
			// Any non-null feedUrl, including "starred:", refreshes through that URL; in the
			// starred view FeedRefreshTask only syncs.
			if (feedUrl != null) {
				new FeedRefreshTask(this).execute(feedUrl);
			} else if(category!=null && category.id!=CategoryInfo.ALL_ITEMS_ID && feedsById!=null) { 
				// reload category
				Collection<FeedInfo> feeds=feedsById.values();
				Iterator<FeedInfo> iterator=feeds.iterator();
				int count=feeds.size();
				String[] urls=new String[count];
				for(int i=0; i<count; i++) { 
					urls[i]=iterator.next().url;
				}
				new FeedRefreshTask(this).execute(urls);
			} else {
				new FeedRefreshTask(this).execute();
			}
			return true;
		case R.id.toggle_sort: {
			Settings.setSortReversed(this, !Settings.isSortReversed(this));
			if(isStarredView) { 
				new StarredListLoadTask(this).execute();
			} else {				
				new ArticleListLoadTask(this).execute();
			}
			break;
		}
		case R.id.toggle_buttons: { 
			showActionButtons = !showActionButtons;
			
			CommonUtil.getPreferences(this).edit().putBoolean("action_buttons", showActionButtons).commit();
			
			ArticleAdapter adapter=this.adapter;
			if(adapter!=null) { 
				adapter.notifyDataSetChanged();
			}			
			
			break;
		}
		case R.id.search:
			onSearchRequested();
			return true;
		case R.id.mark_all_read:
			markAllRead();
			return true;
		case R.id.mark_all_unread:
			markAllUnread();
			return true;			
		case R.id.hide_read:
		case R.id.show_read: {
			// Both items flip the stored setting, so either one toggles hiding read articles
			// before the reload.
			boolean shouldHideRead = !Settings.isHideRead(this);
			Settings.setHideRead(this, shouldHideRead);
			new ArticleListLoadTask(this).execute();
			break;
		}
		case R.id.delete_articles: {
			ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
			dialog.show(getFragmentManager(), "dialog_confirm_delete");
			dialog.setOnConfirm(new Runnable() {
				public void run() {
					deleteArticles();
				}
			});
			break;
		}
		case R.id.reading_options: {
			new TextOptionsDialog().show(getFragmentManager(),TextOptionsDialog.TAG);	
			break;
		}
		case android.R.id.home: {
			// Opened from a widget, Up starts the main list in a new cleared task instead of just
			// finishing.
			if("widget".equals(source)) { 
				Intent intent=new Intent(this, MainListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {			
				finish();
			}
			break;
		}
		default:
			break;
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		contextPosition=info.position;
		
		getMenuInflater().inflate(R.menu.reader_context, menu);
		ArticleItemView view = (ArticleItemView) info.targetView;
		contextItem = view;
		menu.setHeaderTitle(view.titleView.getText());
		menu.findItem(R.id.download_media).setEnabled(view.hasMedia);		
		menu.findItem(R.id.toggle_star).setTitle(
				view.starred ? R.string.remove_star : R.string.add_star);
		menu.findItem(R.id.mark_read).setVisible(!view.read);
		menu.findItem(R.id.mark_unread).setVisible(view.read);
		menu.findItem(R.id.view_comments).setEnabled(view.hasComments);
		if (isStarredView) {
			menu.findItem(R.id.mark_read).setVisible(false);
			menu.findItem(R.id.mark_unread).setVisible(false);
			menu.findItem(R.id.mark_read_above).setVisible(false);
			menu.findItem(R.id.mark_read_below).setVisible(false);
		}
	}

	/**
	 * Sends the article HTML plus a closing paragraph linking to it as text/html; any failure to
	 * share is ignored.
	 */
	public static void shareArticle(Context context, CharSequence titleText,
			String link, CharSequence content) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, titleText + "");
			intent.putExtra(
					Intent.EXTRA_TEXT,
					Html.fromHtml(content
							+ "<p>Read full article at <a href='" + link
							+ "'>" + link + "</a>"));
			intent.setType("text/html");
			context.startActivity(Intent.createChooser(intent,
					context.getString(R.string.share_article)));
		} catch (Exception e) {
		}
	}

	/**
	 * Sends only the title as subject and the link as plain text; any failure to share is ignored.
	 */
	public static void shareLink(Context context, CharSequence titleText,
			String link) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, titleText + "");
			intent.putExtra(Intent.EXTRA_TEXT, link);
			intent.setType("text/plain");
			context.startActivity(Intent.createChooser(intent,
					context.getString(R.string.share_link)));
		} catch (Exception e) {
		}
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Browser, light view and copy use the relatedLink fallback; share and RIL use link alone.
		String link = contextItem.link!=null ? contextItem.link : contextItem.relatedLink;
		Intent intent;
		ArticleItemView itemView = contextItem;
		switch (item.getItemId()) {
		// Request code 0 is the same one onRequestPermissionsResult checks; when an explanation is
		// needed, the dialog's positive button reaches onClick, which asks again.
		case R.id.download_media: {
			final int PERMISSION_REQUEST_CODE=0;
			
			PermissionUtil.CheckStatus status = PermissionUtil.checkAndRequestPermission(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQUEST_CODE, false);
			if (status == PermissionUtil.CheckStatus.Granted) {
				downloadMedia();
			} else if (status == PermissionUtil.CheckStatus.NeedsExplanation) {
				PermissionUtil.showPermissionDialog(this, this, true);
			}

			break;
		}
		case R.id.open_in_browser:			
			if(link!=null) { 
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(intent);
			}
			break;
		case R.id.open_mobilized_link: {
			if(link!=null) { 
				CommonUtil.openInWebLight(this, link);
			}
			break;
		}
		case R.id.mark_read:
			markRead(contextItem.articleId, contextItem.feedlyId);
			break;
		case R.id.mark_unread:
			markUnread(contextItem.articleId, contextItem.feedlyId);
			break;
		case R.id.copy_link: {
			if(link!=null) { 
				CommonUtil.copyToClipboard(this, link);
			}
			break;
		}
		case R.id.mark_read_above:
			markReadRelative(true);
			break;
		case R.id.mark_read_below:
			markReadRelative(false);
			break;
		case R.id.view_comments:
			String commentsUrl=contextItem.commentsUrl;
			if(commentsUrl!=null) { 			
				intent=new Intent("com.valrebex.VIEW_COMMENTS",
						Uri.parse(commentsUrl),this,PreviewFeedActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.open_fullscreen: {
			openFullscreen(contextItem.articleId);
			break;
		}
		case R.id.share_link: {
			shareLink(this, itemView.titleText,  itemView.link);
			break;
		}
		case R.id.share_article: {
			shareArticle(this, itemView.titleText, itemView.link, itemView.content);
			break;
		}
		case R.id.toggle_star: {
			toggleStar(contextItem);
			break;
		}
		// Without stored credentials the login screen opens first, and onActivityResult then sends
		// contextItem to RIL.
		case R.id.read_it_later: {
			// prompt for login
			String username = Settings.getRilAccountName(this);
			String password = Settings.getRilAccountPass(this);
			if (username == null || password == null) {
				startActivityForResult(new Intent(this,
						ReadItLaterLogin.class), REQUEST_RIL_LOGIN);
			} else {
				addToReadItLater(this,itemView.titleText, itemView.link);
			}
			break;
		}
		// Deletes the one row by its id URI on the UI thread, then reloads the whole list.
		case R.id.delete: {
			Uri uri=isStarredView ? Provider.starredUri : Provider.articlesUri;
			final Uri itemUri=ContentUris.withAppendedId(uri, contextItem.articleId);			
			getContentResolver().delete(itemUri, null, null);
			reloadList();
			break;
		}
		default:
			break;
		}
		return true;
	};
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE) { 
			//request permission
			final int PERMISSION_REQUEST_CODE=0;
			PermissionUtil.checkAndRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PERMISSION_REQUEST_CODE, true);
		}
	}

	/**
	 * Passes the media URL, size, file name and this activity's intent to MediaDownloadService;
	 * does nothing when the context row has no media.
	 */
	private void downloadMedia() {
		ArticleItemView view = contextItem;
		if (view == null || !view.hasMedia) {
			return;
		}
		String mediaUrl = view.mediaUrl;
		long mediaLength = view.mediaLength;
		String mediaFileName = view.mediaFileName;

		Intent intent = new Intent("downloadMedia");
		intent.setData(Uri.parse(mediaUrl));
		intent.setClass(this, MediaDownloadService.class);
		intent.putExtra("com.valrebex.MEDIA_SIZE", mediaLength);
		intent.putExtra("com.valrebex.MEDIA_FILE_NAME",mediaFileName);
		intent.putExtra("com.valrebex.MEDIA_TARGET_INTENT", getIntent());
		startService(intent);
	}
	
	/**
	 * Marks read every unread article from the context row toward the top or the bottom of the
	 * list: the cursor walk and cache updates run on the UI thread, and the store and Feedly
	 * writes run in the background.
	 */
	void markReadRelative(final boolean above) { 		
		new AsyncTask<Void,Void,Void>() { 			
			// filled on the UI thread, which binds the list from the same cursor
			final HashSet<Long> unreadIds = new HashSet<Long>();
			final HashSet<String> feedlyIds = new HashSet<String>();

			@Override
			protected void onPreExecute() {
				ReaderActivity2 activity = ReaderActivity2.this;
				activity.setProgressBarIndeterminateVisibility(true);				
				int maxItersLimit=5000;
				Cursor cursor = adapter.getCursor();
				if (cursor != null && cursor.moveToPosition(contextPosition)) {
					int idColumn=cursor.getColumnIndex("_id");
					int feedlyIdColumn=cursor.getColumnIndex("feedlyId");
					int isReadColumn=cursor.getColumnIndex("isRead");
					int iterations=0;
					// The context row itself is included; the loop stops at the cursor's end or
					// after 5001 rows, since iterations is checked after each row.
					do {
						long id=cursor.getLong(idColumn);						
						ArticleStateCache.ArticleState status=ArticleStateCache.get(id);
						// Skips rows already read in the cache or in the cursor, so only real
						// changes are written.
						if((status == null || !Boolean.TRUE.equals(status.read)) && cursor.getInt(isReadColumn) != 1) { 
							ArticleStateCache.markRead(id);
							unreadIds.add(id);
							String feedlyId=cursor.getString(feedlyIdColumn);
							if(feedlyId!=null) { 
								feedlyIds.add(feedlyId);
							}
						}
					} while(++iterations <= maxItersLimit && (above ? cursor.moveToPrevious() : cursor.moveToNext()));
				}
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				if (unreadIds.size() > 0) {
					Context context=getApplicationContext();
					new FeedItemStore(context).markRead(unreadIds.toArray(new Long[unreadIds.size()]));
					if(feedlyIds.size()>0) { 
						// These Feedly ids are sent at once rather than queued in
						// pendingFeedlyIds.
						FeedlyService.markItemsRead(context,feedlyIds.toArray(new String[feedlyIds.size()]));
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {				
				ReaderActivity2 activity = ReaderActivity2.this;
				activity.setProgressBarIndeterminateVisibility(false);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}
	
	/**
	 * -1 until the first context menu sets it.
	 */
	int contextPosition=-1;
			
	@Override
	public void onSave(String username, String password) {
		FeedMeta meta=FeedMeta.loadMeta(getApplicationContext(), feedUrl);
		meta.setUsername(username);
		meta.setPassword(password);
		FeedMeta.saveMeta(getApplicationContext(), feedUrl, meta);
		
		new FeedRefreshTask(this).execute(feedUrl);
	}
	
	@Override
	public void onCancel() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RIL_LOGIN) {
			if(resultCode==Activity.RESULT_OK) { 
				addToReadItLater(this,contextItem.titleText, contextItem.link);
			}
		} 
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// toggle the view
		if (parent == listView) {
			ArticleItemView item = (ArticleItemView) view;
			item.toggleExpanded(position);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation=newConfig.orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {			
			View fragmentContainer=findViewById(	R.id.fragment_container);
			if(fragmentContainer!=null) { 
				fragmentContainer.setVisibility(View.VISIBLE);
				if(articleFragment==null) { 
					articleFragment=ItemDetailsFragment.newInstance(fragmentListener);
				}
				if(!articleFragment.isAdded()) { 
					FragmentTransaction transaction=getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.fragment_container, articleFragment);
					transaction.commit();
				}
				twoPane=true;
				if(expandedItems.size()==0 && adapter.getCount()>0) { 
					expandedItems.add(lastArticleGuid);
				}
				articleFragment.resumeWebView();
			}			
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT) { 
			View fragmentContainer=findViewById(	R.id.fragment_container);
			if(fragmentContainer!=null) { 
				fragmentContainer.setVisibility(View.GONE);
				if(articleFragment!=null) { 
					articleFragment.pauseWebView();					
				}
			}
			twoPane=false;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				downloadMedia();
			} else {
				Log.e("ReaderActivity2", "Permission request to write to SD not granted");
				Toast.makeText(this, R.string.storage_permission_toast, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if("line_spacing".equals(key)) { 
			if(!expandedItems.isEmpty() && expandedItem!=null) {
				expandedItem.loadWebContent();
			}
			if(twoPane && articleFragment!=null) { 
				articleFragment.renderContent();
			}
		} else if("font_size".equals(key)) {  
			fontSize=Settings.getFontSize(this);
			if(!expandedItems.isEmpty()) { 
				ArticleItemView expandedItem=this.expandedItem;
				if(expandedItem!=null && expandedItem.webView!=null) { 
					CommonUtil.applyFontSize(fontSize, expandedItem.webView);	
				}
			}
			if(twoPane && articleFragment!=null) { 
				WebView webView=articleFragment.webView;
				if(webView!=null) { 
					CommonUtil.applyFontSize(fontSize, webView);
				}
			}
		}
	}

	// the item expanded inline
	ArticleItemView expandedItem;
}
