/*
 * Runs a feed search for the query delivered by a search intent and lists the matches.
 * handleSearchIntent records the query in the recent-search history and calls startSearch, whose
 * AsyncTask fetches a SearchResponse in the background. onPostExecute stores it in searchResponse,
 * which ResultsAdapter, the click listener and both context-menu methods read by position, then
 * runs resultsRunnable to show an error dialog or a toast. Tapping a row opens a preview, and the
 * context menu can also open the feed in the reader or copy its link. subscribedUrls is reloaded
 * on each resume and marks rows whose feed is already stored.
 */
package com.valrebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrebex.feedly.FeedSearchClient;

import app.feeds.FeedStore;

import search.SearchEntry;
import search.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SearchActivity extends Activity {

	/**
	 * Serves one row per entry of searchResponse and reads it fresh on each call, so
	 * notifyDataSetChanged after replacing searchResponse is enough to redraw.
	 */
	class ResultsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until a response arrives, and again after a failed search leaves it null.
			return searchResponse!=null?searchResponse.entries.size():0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the recycled row when the list passes one; only rows created here are handed
			// back, so the cast holds.
			SearchResultView result = (SearchResultView) view;
			if (result == null) {
				result = new SearchResultView(parent
						.getContext());
			}

			SearchEntry entry=searchResponse.entries.get(position);
			String title = entry.title;
			String snippet = entry.snippet;
			String link = entry.getUrl();


			// Title and snippet are parsed as HTML, so the marker renders in italics: a title
			// "News" whose link is stored becomes "News [subscribed]" with that suffix italicised.
			if (subscribedUrls.contains(link)) {
				title += " <i>[subscribed]</i>";
			}
			result.setTitle(Html.fromHtml(title));
			// Lighter blue on Honeycomb and later, plain blue on older releases.
			String urlColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "#30a4e3" : "#0000ff";
			// The link is appended as its own paragraph below the snippet text.
			snippet += "<p><font color='" + urlColor + "'>" + link
					+ "</font></p>";
			result.setSnippet(Html.fromHtml(snippet));

			return result;
		}
	}

	/**
	 * One list row, inflated from search_result_item, with its two text views looked up once in
	 * the constructor.
	 */
	class SearchResultView extends LinearLayout {

		LayoutInflater inflater;
		TextView titleView;
		TextView snippetView;

		public SearchResultView(Context context) {
			super(context);
			this.inflater = LayoutInflater.from(context);
			inflater.inflate(R.layout.search_result_item, this);
			titleView = (TextView) findViewById(R.id.search_result_item_title);
			snippetView = (TextView) findViewById(R.id.search_result_item_snippet);
		}

		public void setSnippet(CharSequence string) {
			snippetView.setText(string);
		}

		public void setTitle(CharSequence title) {
			titleView.setText(title);
		}

	}

	/**
	 * Runs startSearch off the main thread, keeps any exception in loadError, then posts
	 * resultsRunnable to the main-thread handler whether or not it failed.
	 */
	class SearchThread extends Thread {
		@Override
		public void run() {
			synchronized (this) {
				try {
					startSearch();
				} catch (Exception e) {
					loadError = e;
				}
			}
			handler.post(resultsRunnable);
		}
	}

	private ResultsAdapter adapter;
	private HashMap<Integer, SearchResultView> itemViews;

	/**
	 * Only this list is saved and restored with the instance state; it is created empty in
	 * onCreate.
	 */
	private ArrayList<String[]> results;
	/**
	 * Latest response; null before the first search completes and after a failed one.
	 */
	SearchResponse searchResponse;
	private String query = null;
	private Exception loadError = null;
	private String errorMessage = null;
	/**
	 * Limits the tap-and-hold hint toast to the first non-empty result set shown by this activity
	 * instance.
	 */
	private boolean hintShown = false;

	private final OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {

			// The list position indexes entries directly because getCount sizes the list from the
			// same entries.
			SearchEntry entry=searchResponse.entries.get(position);
			openPreview(entry.getUrl(), entry.title);
		}

	};
	AsyncTask<String, Integer, SearchResponse> searchTask;

	/**
	 * Views the feed in the reader activity, clearing any activities above an existing reader
	 * instance, and closes the search screen.
	 */
	private void openInReader(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClass(this, ScrollListReaderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// Saves the query from the intent, records it in the search history and
	// starts the search.
	private synchronized void handleSearchIntent(Intent intent) {

		query = intent.getStringExtra(SearchManager.QUERY);
		final String title = "\"" + query + "\"";
		setTitle(title);

		// Search history
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.valrebex.SuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		// Uses the same authority and mode that SearchSuggestProvider sets up, so the query
		// appears in later search suggestions.
		suggestions.saveRecentQuery(query, null);

		// A Retry from the error dialog also comes through here, so each retry saves the query to
		// the history again.
		startSearch();
	}

	/**
	 * Hands the feed URL as intent data and its title as the "title" extra to the preview screen.
	 */
	private void openPreview(String url, String title) {

		final Intent previewIntent = new Intent(this, PreviewFeedActivity.class);
		previewIntent.setAction("com.valrebex.ACTION_PREVIEW");
		previewIntent.setData(Uri.parse(url));
		previewIntent.putExtra("title", title);
		startActivity(previewIntent);

	}

	void startSearch() {


		final Context appContext = getApplicationContext();

		// Built and started on the main thread. The request runs in doInBackground; onPostExecute
		// runs on the main thread, swaps in the response and reports it through resultsRunnable.
		searchTask = new AsyncTask<String, Integer, SearchResponse>() {
			@Override
			protected SearchResponse doInBackground(String... params) {
				// params[0] is the query passed to execute; a new HTTP client is created for each
				// search.
				return new FeedSearchClient(appContext, CommonUtil.createHttpClient(appContext)).search(params[0]);
			}
			
			@Override
			protected void onPostExecute(SearchResponse result) {
				super.onPostExecute(result);
				// A null result leaves the list empty, since getCount treats null as zero rows. It
				// is a failed request, kept in loadError so the error is shown.
				loadError = result == null ? new Exception("search failed") : null;
				searchResponse=result;
				adapter.notifyDataSetChanged();
				resultsRunnable.run();
			}
			
		}
		.execute(query);

	}

	protected void startSearchThread() {
		new SearchThread().start();
	}

	@SuppressWarnings("deprecation")
	protected void showResults() {

		// Nothing to show until a response is stored; a failed search is reported by the error
		// dialog instead.
		final SearchResponse response = searchResponse;
		if (response == null) {
			return;
		}

		itemViews.clear();
		adapter.notifyDataSetChanged();

		String msg;
		// Non-empty results show the hint only once; an empty response shows the no-results toast
		// every time.
		if (response.entries.size() > 0) {
			if (hintShown) {
				return;
			}
			hintShown = true;

			msg = "Tap-and-hold item for options.";
		} else {
			msg = "Sorry, no results found. Please try again.";
		}

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * URLs of stored feeds, matched against each entry's URL when a row is drawn; empty until the
	 * first onResume.
	 */
	HashSet<String> subscribedUrls = new HashSet<String>();
	private final Handler handler = new Handler();

	/**
	 * Replaces the whole set, so feeds added or removed elsewhere show up after the next resume.
	 */
	void loadSubscriptions() {

		subscribedUrls = FeedStore.getFeedUrls(this);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();

		// Without a list position there is no entry to act on; the selection is still reported as
		// handled.
		if (null == info) {
			return true;
		}

		SearchEntry result = searchResponse.entries.get(info.position);
		int itemId = item.getItemId();
		// The add item hands the feed to the reader and ends this activity.
		if (itemId == R.id.add) {

			openInReader(result.getUrl());

		} else if (itemId == R.id.preview) {
			openPreview(result.getUrl(), result.title);

		} else if (itemId == R.id.copy_link) {
			CommonUtil.copyToClipboard(SearchActivity.this, result.getUrl());
		}
		return true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// theme:
		boolean darkTheme = Settings.isDarkTheme(this);
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		setTheme(darkTheme ? R.style.MyMaterialTheme
				: R.style.MyMaterialThemeLight);

		super.onCreate(savedInstanceState);

		// Key presses that no view handles start a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		setContentView(R.layout.search_activity);

		adapter = new ResultsAdapter();
		itemViews = new HashMap<Integer, SearchResultView>();

		results = new ArrayList<String[]>();

		final ListView resultsList = (ListView) findViewById(android.R.id.list);
		resultsList.setAdapter(adapter);
		resultsList.setVerticalScrollBarEnabled(true);
		resultsList.setOnItemClickListener(itemClickListener);

		// Registering the activity routes long presses on rows to onCreateContextMenu.
		resultsList.setOnCreateContextMenuListener(this);

		// click suggestion:
		if ((null == savedInstanceState)) {
			// Reached only on a fresh launch; a recreated activity re-runs the search from
			// onRestoreInstanceState when needed.
			final Intent intent = getIntent();
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				handleSearchIntent(getIntent());
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		getMenuInflater().inflate(R.menu.search_context_menu, menu);

		// If no response is loaded or the position is out of range, the exception is dropped and
		// the menu shows without a header.
		try {
			SearchEntry result = searchResponse.entries
					.get(info.position);
			menu.setHeaderTitle(Html.fromHtml(result.title));
		} catch (Exception e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// Id 0 is the search error dialog opened by resultsRunnable; its message is
			// errorMessage when one is set.
			return new AlertDialog.Builder(this)
					.setTitle("Search Error")
					.setMessage(
							errorMessage != null ? errorMessage
									: "Sorry, an error has ocurred while attempting the search.")
					.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Clears the error state before re-running the search for the
									// current intent.
									loadError = null;
									errorMessage = null;
									handleSearchIntent(getIntent());
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();

		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not call onPostExecute, so no results reach a destroyed
		// activity.
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls, including Retry and restore, use the new
		// query.
		setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			handleSearchIntent(getIntent());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.search) {
			onSearchRequested();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores only the title; this step alone starts no search.
		if (savedInstanceState.containsKey("query")) {
			query = savedInstanceState.getString("query");
			setTitle("\"" + query + "\"");
		}
		if (savedInstanceState.containsKey("results")) {
			results = (ArrayList<String[]>) savedInstanceState
					.getSerializable("results");
			// An empty saved list re-runs the search for the current intent.
			if (0 == results.size()) {
				handleSearchIntent(getIntent());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each resume, then the rows are redrawn so the subscribed markers match.
		loadSubscriptions();

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Holds the activity's monitor, the same one handleSearchIntent holds, while reading query
		// and results.
		synchronized (this) {
			if (null != results) {
				outState.putSerializable("results", results);
			}
			if (null != query) {
				outState.putString("query", query);
			}
		}
	}

	/**
	 * Runs on the main thread, either from onPostExecute or posted by SearchThread.
	 */
	private final Runnable resultsRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				// The error dialog is skipped while the activity is finishing; showResults runs
				// either way and returns early when searchResponse is null.
				if ((loadError != null) && !isFinishing()) {
					// check if we're offline:
					if (!CommonUtil.isNetworkAvailable(SearchActivity.this, false)) {
						// With no network, the dialog shows the network-unavailable string instead
						// of the generic message.
						errorMessage = getString(R.string.error_network_unavailable);
					}

					showDialog(0);
				}
				showResults();
			}
		}
	};
}
