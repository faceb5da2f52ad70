/*
 * Shows a preview of the feed at the intent's data URL and lets the user subscribe to it or
 * cancel. onCreate sets up the buttons and picks comments mode from the intent action. loadPreview
 * then runs fetchFeed on a worker thread, which fills the shared entries, feedTitle and error
 * fields, and posts populateEntries back to the UI thread through the handler. populateEntries
 * builds one row per entry, with a WebView for HTML content, an optional enclosure row and a
 * divider. pendingLoads counts entries still rendering, and finishPendingLoad hides the title-bar
 * progress once it reaches zero. A 401 status opens a credentials dialog; saving it stores the
 * credentials and restarts loadPreview.
 */
package com.valrebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dialogs.CredentialsDialog;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import theme.ThemeColors;

import app.feeds.TintColors;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Displays a preview of a feed's entries with an option to subscribe to it.
 *
 */
public class PreviewFeedActivity extends Activity {

	/**
	 * Created with the activity on the main thread, so runnables posted from the fetch thread run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();

	ProgressBar progressBar;

	private String feedUrl;
	private CharSequence feedTitle;
	int fontSizeSetting = 0;

	/**
	 * Set to entries.size() just before populateEntries runs, then decremented once per entry by
	 * finishPendingLoad.
	 */
	int pendingLoads;

	Button addFeedButton, cancelButton;
	DefaultHttpClient httpClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that inflated views
		// pick it up.
		setTheme(Settings.isDarkTheme(this) ? R.style.MyMaterialTheme
				: R.style.MyMaterialThemeLight);
		super.onCreate(savedInstanceState);
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.preview_list);

		addFeedButton = (Button) findViewById(R.id.btn_add_feed);
		addFeedButton.setOnClickListener(this.addFeedClickListener);
		// Stays disabled until populateEntries finds a load without error.
		addFeedButton.setEnabled(false);

		cancelButton = (Button) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this.cancelClickListener);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		action = getIntent().getAction();
		feedUrl = getIntent().getDataString();

		if (feedUrl == null) finish();

		httpClient = CommonUtil.createHttpClient(getApplicationContext());
		fontSizeSetting = Settings.getFontSize(this);

		// Comments mode reverses item order, lifts the 10-entry cap, relabels the subscribe button
		// and menu item, and lets links in content open in other apps.
		if (ACTION_VIEW_COMMENTS.equals(action)) commentsMode = true;

		if (commentsMode) {
			setTitle(R.string.loading_comments);
			addFeedButton.setText(R.string.subscribe_to_comments);
		} else {
			setTitle(R.string.loading_for_preview);
		}

		loadPreview();
	}

	private Throwable error = null;
	private String errorMessage = null;

	/**
	 * Written by fetchFeed on the worker thread while it holds the activity's lock, then read by
	 * populateEntries on the UI thread.
	 */
	private Vector<Entry> entries = new Vector<Entry>();

	/**
	 * Serializable so the list can be stored in the saved-state bundle. item keeps the source
	 * FeedItem for author HTML and enclosure properties.
	 */
	static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		CharSequence title;
		String content;
		Date date;
		FeedItem item;

		Entry(CharSequence title, String content, Date date, FeedItem item) {
			this.title = title;
			this.content = content;
			this.date = date;
			this.item = item;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.preview_menu, menu);

		// Keeps the menu item's label in step with the subscribe button's label from onCreate.
		if (commentsMode) menu.findItem(R.id.add_feed).setTitle(
				R.string.subscribe_to_comments);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// release webviews
		for (WebView webView : webViews) {
			// Each WebView is removed from its parent before destroy, so no part of the view
			// hierarchy still holds a destroyed view.
			ViewGroup vg = (ViewGroup) webView.getParent();
			if (vg != null) vg.removeView(webView);
			webView.destroy();
		}
		webViews.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.add_feed:
			openReader();
			return true;

		default:
			return false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		if (loaded) {
			b.putBoolean("loaded", loaded);
			b.putSerializable("entries", entries);
		}
	}

	private boolean loaded = false;

	/**
	 * Shows both progress indicators, then fetches on a new thread so network I/O stays off the UI
	 * thread. Calling it again after a credentials save starts a fresh fetch.
	 */
	protected void loadPreview() {
		setProgressBarIndeterminateVisibility(true);
		progressBar.setVisibility(ProgressBar.VISIBLE);

		Thread t = new Thread() {
			public void run() {
				fetchFeed(true);
				handler.post(new Runnable() {
					public void run() {
						// The fetch can finish after the user has cancelled or subscribed; in that
						// case nothing is built.
						if (isFinishing()) return;
						progressBar.setVisibility(ProgressBar.INVISIBLE);
						// one finished load per entry: a page, or at once without content
						pendingLoads = entries.size();
						synchronized (this) {
							populateEntries();
						}
					}
				});
			}
		};
		t.start();
	}

	private boolean commentsMode;

	final CredentialsDialog.CredentialsListener credentialsListener = new CredentialsDialog.CredentialsListener() {

		@Override
		public void onCancel() {
			// Dismissing the login prompt closes the preview, because nothing can be shown without
			// credentials.
			finish();
		}

		@Override
		public void onSave(String username, String password) {
			// Credentials are stored per feed URL, so the retried load in loadPreview can read
			// them through Feed.loadContent.
			FeedMeta meta = FeedMeta.loadMeta(getApplicationContext(),
					feedUrl);
			meta.setUsername(username);
			meta.setPassword(password);
			FeedMeta.saveMeta(getApplicationContext(), feedUrl, meta);
			loadPreview();
		}
	};

	/**
	 * Runs on the worker thread and returns false on failure. Failing HTTP codes come back
	 * negated: for example, status -404 gives the message suffix " (404)", and -401 is handled as
	 * a login request.
	 */
	protected boolean fetchFeed(boolean force) {
		Feed feed = new Feed(feedUrl);

		int status = feed.loadContent(force, getApplicationContext(), httpClient,
				false);

		if (!feed.isSuccess()) {
			if (-HttpStatus.SC_UNAUTHORIZED == status) {
				// Dialogs must be shown from the UI thread. error stays null in this case, so the
				// posted populateEntries takes the success branch.
				runOnUiThread(() -> showLoginDialog());
			} else {
				error = feed.getError();
				errorMessage = getString(R.string.bad_url) + " (" + -status
						+ ")";
			}
			return false;
		}

		synchronized (this) {
			loaded = true;
			entries.clear();
			feedTitle = feed.getTitle();

			if (commentsMode) {
				// Reversed before copying, so comments are listed in the opposite order from the
				// feed.
				feed.reverseContentItems();
			}

			List<FeedItem> feedItems = feed.getContentItems();
			// A null list still counts as loaded. entries stays empty, so populateEntries shows
			// the no-content text.
			if (null == feedItems) return true;

			int count = 0;
			for (FeedItem item : feedItems) {
				entries.add(new Entry(item.getTitle(), item.getMarkup(), item.getDate(),
						item));

				// Only the first 10 entries are shown, unless in comments mode
				count++;
				// The check comes after adding, so the tenth item is kept and the loop stops with
				// exactly 10 entries.
				if (!commentsMode && count == 10) break;
			}

			return true;
		}
	}

	private final static String ACTION_VIEW_COMMENTS = "com.valrebex.ACTION_VIEW_COMMENTS";

	private String action;

	private void showLoginDialog() {
		FeedMeta meta = FeedMeta.loadMeta(getApplicationContext(), feedUrl);
		// Pre-fills the dialog with any credentials already stored for this feed URL.
		CredentialsDialog d = CredentialsDialog.newInstance(credentialsListener,
				meta.getUsername(), meta.getPassword(), false);
		d.show(getFragmentManager(), "dialog");
	}

	View.OnClickListener addFeedClickListener = view -> onAddFeedClicked(view);

	View.OnClickListener cancelClickListener = view -> onCancelClicked(view);

	/**
	 * Saves the feed's metadata, using the intent's "title" extra when no title is stored. It then
	 * opens the reader for the URL with CLEAR_TOP and closes the preview.
	 */
	private void openReader() {
		FeedMeta meta = FeedMeta.loadMeta(this, feedUrl);
		if (meta.title == null) {
			meta.title = getIntent().getStringExtra("title");
		}
		FeedMeta.saveMeta(this, feedUrl, meta);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(feedUrl));
		i.setClass(this, ScrollListReaderActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	private void playMedia(Uri mediaUrl, View view) {
		Intent i = new Intent(Intent.ACTION_VIEW, mediaUrl);
		// Any exception from startActivity, such as no app handling the media type, becomes a
		// short toast.
		try {
			startActivity(i);
		} catch (Exception e) {
			Toast.makeText(this, "Unable to play content", Toast.LENGTH_SHORT).show();
		}
	}

	private void openLink(Uri uri, View view) {
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	private void onAddFeedClicked(View view) {

		openReader();
	}

	private void onCancelClicked(View view) {
		finish();
	}

	/**
	 * Synchronized on the activity. Using <= rather than == means extra calls past zero still
	 * leave progress hidden. Example: 3 entries, one without content: 1 immediate call plus 2 page
	 * finishes bring 3 to 0.
	 */
	private synchronized void finishPendingLoad() {
		pendingLoads--;
		if (pendingLoads <= 0) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Tracks every WebView created so onDestroy can detach and destroy them.
	 */
	HashSet<WebView> webViews = new HashSet<WebView>();

	protected void populateEntries() {
		final TextView background = (TextView) findViewById(R.id.text_preview_background);
		// Either error field marks a failed fetch. The message goes into the background text,
		// which is shown by the final line.
		if (error != null || errorMessage != null) {
			setTitle(R.string.bad_url);
			background.setText(errorMessage);
		} else {
			addFeedButton.setEnabled(true);
			if (feedTitle != null) {
				setTitle(feedTitle);
			} else {
				setTitle(R.string.title_unknown);
			}

			ViewGroup vg = (ViewGroup) findViewById(R.id.ll1);
			// With no entries, the background text explains why the list is empty and is shown at
			// the end.
			if (entries.size() == 0) {
				background
						.setText(commentsMode ? R.string.no_comments : R.string.no_content);
			} else {
				for (Entry e : entries) {
					WebView wv = null;

					// Inflated without a parent and then added to ll1, so rows follow the entry
					// order.
					View itemLayout = getLayoutInflater().inflate(
							R.layout.preview_item_layout, null);
					((TextView) itemLayout.findViewById(R.id.title)).setText(e.title);
					vg.addView(itemLayout);

					if (e.date != null) {
						TextView dateTV = (TextView) itemLayout.findViewById(R.id.date);
						dateTV.setText(CommonUtil.formatRelativeDate(e.date,
								Settings.isLongDates(getApplicationContext()),
								getApplicationContext()));
						dateTV.setTextColor(ThemeColors.getInstance().relativeDateTextColor);
					}

					if (e.content != null) {
						wv = (WebView) itemLayout.findViewById(R.id.web_view);
						// Resources referenced by the content are served from the cache when
						// present, and fetched from the network otherwise.
						wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						wv.setBackgroundColor(getColor(android.R.color.transparent));
                        wv.setVerticalScrollBarEnabled(false);
                        CommonUtil.applyFontSize(fontSizeSetting, wv);
                        // The client gets the view and the raw content so it can reload a cleaned
                        // version if loading fails.
                        wv.setWebViewClient(new ArticleWebViewClient(wv, e.content));

						// Builds a full page from the body tag, the style head, the author line
						// and the content with height styles removed. The null base URL gives no
						// origin for relative links.
						wv.loadDataWithBaseURL(null, "<html>"
								+ CommonUtil.buildBodyTag(this, false)
								+ CommonUtil.getStyleHeadHtml() + CommonUtil.buildAuthorHtml(e.item)
								+ CommonUtil.removeHeightStyles(e.content)
								+ "</body></html>", "text/html", "utf-8", null);
						webViews.add(wv);
					} else {
						// No page will finish for this entry, so its slot in pendingLoads is
						// released right away.
						finishPendingLoad();
					}

					if (e.item != null) {
						if (e.item.getProperty("enclosure_url") != null) {
							int paddingPx = getResources().getDimensionPixelSize(
									R.dimen.content_padding);
							final LinearLayout enclosureLL = new LinearLayout(this);

							final Uri enclosureUri = Uri.parse(e.item
									.getProperty("enclosure_url"));

							// Add link text
							TextView linkTV = new TextView(this);
							linkTV.setAutoLinkMask(Linkify.WEB_URLS);
							linkTV.setLinksClickable(true);
							linkTV.setFocusable(true);
							linkTV.setPadding(paddingPx, 0, 0, 0);

							String enclosureLabel = "Media file";
							// The label gains a formatted size only when enclosure_length parses
							// as a long. A malformed value keeps the plain label.
							if (e.item.getProperty("enclosure_length") != null) {
								try {
									enclosureLabel = "Media file ("
											+ CommonUtil.formatFileSize(Long.parseLong(e.item
											.getProperty("enclosure_length"))) + ")";
								} catch (NumberFormatException nfe) {
								}
							}

							// The label's second line shows the last path segment of the enclosure
							// URL in bold.
							linkTV.setText(Html.fromHtml(enclosureLabel + "<br/>" + "<b>"
									+ enclosureUri.getLastPathSegment() + "</b>"));

							// Add play button
							ImageButton playButton = new ImageButton(this);
							playButton.setImageResource(R.drawable.ic_play_circle);
							playButton.setBackgroundColor(Color.TRANSPARENT);
							TintColors.applyDefaultTint(playButton);
							playButton.setOnClickListener(view -> playMedia(enclosureUri, view));

							// Add to LinearLayout as button and text layout
							enclosureLL.setPadding(paddingPx, 0, paddingPx, paddingPx);
							enclosureLL.setGravity(Gravity.CENTER_VERTICAL);
							enclosureLL.addView(playButton);
							enclosureLL.addView(linkTV);
							enclosureLL.setFocusable(true);

							// Make entire thing clickable
							enclosureLL.setOnClickListener(view -> openLink(enclosureUri, view));

							// The row's original background is kept so it can be put back when the
							// row loses focus.
							Drawable bg = enclosureLL.getBackground();
							int highlightColor = Color.parseColor("#fab14e");

							enclosureLL.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View view, boolean hasFocus) {
									if (hasFocus) {
										enclosureLL.setBackgroundColor(highlightColor);
									} else {
										enclosureLL.setBackground(bg);
									}
								}
							});

							vg.addView(enclosureLL);
						}
					}
					ImageView divider = new ImageView(this);
					divider.setImageResource(android.R.drawable.divider_horizontal_textfield);
					divider.setScaleType(ImageView.ScaleType.FIT_XY);
					vg.addView(divider);
				}
				// On success, the background view stays as the layout left it. Only the error and
				// empty cases reach the line that makes it visible.
				return;
			}
		}

		background.setVisibility(View.VISIBLE);
	}

	/** Shows an entry's html content, retrying once with cleaned up html on error */
	class ArticleWebViewClient extends WebViewClient {
		// retry once using fixed html
		boolean errorHandled = false;
		// url of the page that failed to load
		private String errorUrl = null;
		// origin web view
		private WebView webView = null;
		// html content
		private String html = null;

		/**
		 * Each client serves a single WebView and keeps that entry's content for the retry.
		 */
		public ArticleWebViewClient(WebView currentView, String body) {
			this.webView = currentView;
			this.html = body;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// ignore the page that failed to load
			if (url.equals(errorUrl)) return;

			// Allow web view rendering
			this.webView.setVisibility(View.VISIBLE);

			// Each page that is not skipped releases one pendingLoads slot, which in time hides
			// the progress indicator.
			finishPendingLoad();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Only reload article once in case error appears again
			if (!this.errorHandled) {
				this.errorHandled = true;
				// Passing the HTML through Html.fromHtml and Html.toHtml rewrites it into the
				// simpler markup that the Html class produces, dropping what it cannot parse.
				this.html = Html.toHtml(Html.fromHtml(this.html));
				this.webView.stopLoading();
				this.webView.loadData(this.html, "text/html", "utf-8");
				// Remember the failing url so its page finish is ignored
				this.errorUrl = failingUrl;
				// Hide web view while error page displays
				this.webView.setVisibility(View.GONE);
			} else {
				// On a second error, the entry shows a fixed apology text instead of retrying
				// again.
				this.webView.loadData("Sorry, details of this article could not be displayed.",
						"text/html", "utf-8");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Outside comments mode this returns true, so links tapped inside a preview open
			// nowhere. In comments mode the URL is handed to an ACTION_VIEW intent, and a failure
			// to start it is only logged.
			if (commentsMode) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
							.parse(url)));
					return false;
				} catch (RuntimeException e) {
					Log.e("MainApp", "Error opening link" + url);
				}
			}

			return true;
		}

	}

}
