/*
 * Queues sync actions for feeds and articles and runs them one at a time against a remote feed
 * service through a FeedSearchClient. The static helpers pack an action string and its extras into
 * an Intent and start the service. onHandleIntent reads the action back and routes it to the
 * client, either directly or through handleItemAction and syncFeedsRead. The action strings and
 * extra keys must match between the helpers and onHandleIntent. onCreate builds the HTTP client
 * and the search client that every handler shares, and onDestroy shuts that HTTP client down.
 */
package com.valrebex.feedly;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.valrebex.CommonUtil;
import com.valrebex.FeedMeta;
import com.valrebex.Provider;
import com.valrebex.Settings;

import model.FeedlyCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;

public class FeedlyService extends IntentService {

	/**
	 * Created in onCreate and shared with client; onDestroy shuts it down and sets it to null.
	 */
	HttpClient httpClient;
	FeedSearchClient client;

	public FeedlyService() {
		// Passed to IntentService as the name of the worker thread that runs onHandleIntent.
		super("ValreBex.FeedlySyncService");
	}

	/**
	 * Sends the action "keep_items_read", which handleItemAction routes to client.keepItemsUnread;
	 * nothing is queued while sync is off in Settings.
	 */
	public static void keepItemsUnread(final Context context, final String... itemIds) {
		if (!Settings.isFeedlySync(context))
			return;
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("keep_items_read");
		intent.putExtra("feedly_item_id", itemIds);
		context.startService(intent);
	}

	/**
	 * Unlike the item helpers, this does not check the sync setting; an empty feedIds array makes
	 * syncFeedsRead cover every feed.
	 */
	public static void markFeedsRead(Context context, long... feedIds) {
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("mark_feeds_read");
		intent.putExtra("feed_ids", feedIds);
		context.startService(intent);
	}

	public static void markItemsRead(final Context context, final String... itemIds) {
		if (!Settings.isFeedlySync(context))
			return;
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("mark_items_read");
		intent.putExtra("feedly_item_id", itemIds);
		context.startService(intent);
	}

	public static void markItemsSaved(final Context context, final String... itemIds) {
		if (!Settings.isFeedlySync(context))
			return;
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("mark_items_saved");
		intent.putExtra("feedly_item_id", itemIds);
		context.startService(intent);
	}

	public static void markItemsUnsaved(final Context context, final String... itemIds) {
		if (!Settings.isFeedlySync(context))
			return;
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("mark_items_unsaved");
		intent.putExtra("feedly_item_id", itemIds);
		context.startService(intent);
	}

	public static void subscribe(final Context context, final String feedUrl, final String feedTitle, final String categoryLabel) {
		if (!Settings.isFeedlySync(context))
			return;
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("subscribe");
		intent.putExtra("url", feedUrl);
		intent.putExtra("title", feedTitle);
		intent.putExtra("category_title", categoryLabel);
		context.startService(intent);
	}

	public static void unsubscribe(Context context, String feedUrl) {
		if (!Settings.isFeedlySync(context))
			return;
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("unsubscribe");
		intent.putExtra("url", feedUrl);
		context.startService(intent);
	}

	/**
	 * Like markFeedsRead, this queues the intent without checking the sync setting; onHandleIntent
	 * drops it if url or title is null.
	 */
	public static void updateFeed(Context context, String feedUrl, String feedTitle, String categoryLabel) {
		Intent intent = new Intent(context, FeedlyService.class);
		intent.setAction("update_feed");
		intent.putExtra("url", feedUrl);
		intent.putExtra("title", feedTitle);
		intent.putExtra("category_title", categoryLabel);
		context.startService(intent);
	}

	@SuppressLint("Range")
	void syncFeedsRead(long... feedIds) {
		// With no ids both queries run unfiltered: feeds with a null selection, and articles on
		// "feedlyId IS NOT NULL" alone.
		String feedIdsClause = null;
		if (feedIds.length > 0)
			feedIdsClause = CommonUtil.buildInClauseFromLongs(feedIds);
		String selectionClause = feedIds.length > 0 ? "feedlyId IS NOT NULL AND feedId " + feedIdsClause
				: "feedlyId IS NOT NULL";

		List<String> feedStreamIds = new ArrayList<String>();

		// For feedIds {3, 7} the feed query selects on "_id " followed by the clause the helper
		// built, and articles are filtered by the same clause on feedId.
		Cursor cur = getContentResolver().query(Provider.feedsUri, new String[] { "url" }, feedIdsClause != null ? "_id " + feedIdsClause : null, null, null);
		if (cur.moveToFirst()) {
			do {
				FeedMeta meta = FeedMeta.loadMeta(FeedlyService.this, cur.getString(cur.getColumnIndex("url")));
				// Only feeds whose stored meta has no username get a "feed/<url>" stream id; the
				// rest are left out of the request.
				if (meta.getUsername() == null) {
					feedStreamIds.add("feed/" + cur.getString(cur.getColumnIndex("url")));
				}
			} while (cur.moveToNext());
		}
		cur.close();


		// "LIMIT 1" is appended to the sort order, so only the newest synced article by pubDate
		// comes back.
		Cursor cursor = getContentResolver().query(Provider.articlesUri, new String[]{"feedlyId"}, selectionClause, null, "pubDate DESC LIMIT 1");
		try {
			if (cursor.moveToFirst()) {
				String latestFeedlyId = cursor.getString(cursor.getColumnIndex("feedlyId"));
				// That newest article id is sent with the stream ids; if no matching article
				// exists, nothing is sent to the server.
				client.markFeedsRead(latestFeedlyId, null, feedStreamIds.toArray(new String[feedStreamIds.size()]));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * "keep_items_read" and "mark_items_read" need no user id, while save and unsave pass the
	 * stored user id to the client.
	 */
	void handleItemAction(String action, String... feedlyIds) {
		if ("keep_items_read".equals(action)) {
			client.keepItemsUnread(feedlyIds);
		} else if ("mark_items_read".equals(action)) {
			client.markItemsRead(feedlyIds);
		} else {
			String userId = Settings.getFeedlyId(getApplicationContext());
			if ("mark_items_saved".equals(action)) {
				if(client.saveItems(userId, feedlyIds)) {
					// Local starred rows get syncStatus 1 only when saveItems reports success, so
					// a failed save leaves them as they were.
					ContentValues cv = new ContentValues();
					cv.put("syncStatus", 1);
					String selection = "feedlyId " + CommonUtil.buildInClauseFromStrings(feedlyIds);
					getContentResolver().update(Provider.starredUri, cv, selection, null);
				}
			} else {
				// Any other action reaches this branch; onHandleIntent only passes
				// "mark_items_unsaved" here.
				client.unsaveItems(userId, feedlyIds);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so both clients exist for every
		// handler.
		httpClient = CommonUtil.createHttpClient(getApplicationContext());
		client = new FeedSearchClient(FeedlyService.this, httpClient);
	}

	@Override
	public void onDestroy() {
		// Shutdown runs on a separate thread so it does not hold up the main thread that onDestroy
		// runs on.
		new Thread() {
			@Override
			public void run() {
				try {
					if(httpClient == null)
						return;
					httpClient.getConnectionManager().shutdown();
					// Clearing the field makes a later shutdown attempt return early at the null
					// check.
					httpClient = null;
				} catch (Throwable tr) {
					Log.e("ValreBex.FeedlyService", "Error shutting down http client", tr);
				}
			}
		}.start();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents without an action are ignored, as are all actions when no network of the allowed
		// kind is up.
		if (intent == null || intent.getAction() == null)
			return;

		// We shouldn't do any network-related operations if no network is available
		if (!CommonUtil.isNetworkAvailable(FeedlyService.this, Settings.isWifiOnly(FeedlyService.this)))
			return;

		String action = intent.getAction();

		// All four item actions carry their ids under the same "feedly_item_id" extra.
		if ("mark_items_read".equals(action) || "mark_items_saved".equals(action) || "keep_items_read".equals(action) || "mark_items_unsaved".equals(action)) {
			handleItemAction(action, intent.getStringArrayExtra("feedly_item_id"));
		} else if ("unsubscribe".equals(action)) {
			String feedUrl = intent.getStringExtra("url");
			if (feedUrl != null) {
				client.unsubscribe(feedUrl);
			}
		} else if ("update_feed".equals(action) || "subscribe".equals(action)) {

			String feedUrl = intent.getStringExtra("url");
			String feedTitle = intent.getStringExtra("title");
			String categoryTitle = intent.getStringExtra("category_title");

			// A subscribe or update without a url or title is dropped, while a null category title
			// is allowed.
			if (feedUrl == null || feedTitle == null) {
				return;
			}

			List<FeedlyCategory> categories = null;
			FeedlyCategory selectedCategory = null;
			if (categoryTitle != null) {
				// The category list is only fetched when a title was given; the match ignores case
				// and takes the first hit.
				List<FeedlyCategory> availableCategories = client.getCategories();
				if (availableCategories != null) {
					for (FeedlyCategory cat : availableCategories) {
						if (cat.label != null && cat.label.equalsIgnoreCase(categoryTitle)) {
							selectedCategory = cat;
							break;
						}
					}
				} else {
					Log.e("ValreBex.FeedlyService", "Error getting categories");
				}
			}

			if (categoryTitle != null) {
				categories = new ArrayList<FeedlyCategory>();
				// With no match, or when the fetch failed, an id is built from the stored user id
				// and the title lowercased in US locale, e.g. user "abc" and "Tech News" give
				// "user/abc/category/tech news".
				if (selectedCategory == null) {
					selectedCategory = new FeedlyCategory();
					selectedCategory.id = "user/" + Settings.getFeedlyId(FeedlyService.this) + "/category/" + categoryTitle.toLowerCase(Locale.US);
					selectedCategory.label = categoryTitle;
				}
				categories.add(selectedCategory);
			}


			// categories stays null when no category title was given, so the client is then called
			// without a category list.
			if (action.equals("update_feed")) {
				client.updateSubscription(feedUrl, feedTitle, categories);
			} else {
				client.subscribe(feedUrl, feedTitle, categories);
			}

		} else if ("mark_feeds_read".equals(action)) {
			// The feed ids come from the "feed_ids" long array that markFeedsRead stores.
			syncFeedsRead(intent.getLongArrayExtra("feed_ids"));
		}
	}

}
