/*
 * Keeps the local feeds, categories, starred entries and read state in step with a Feedly account
 * through FeedSearchClient. sync is the entry point and runs in a fixed order: it turns Feedly
 * subscriptions into local feeds and categories, deletes local feeds whose subscriptions
 * disappeared since the previous run, subscribes the remaining local-only feeds on Feedly, then
 * calls syncEntries and finally markEntriesRead. syncEntries pages through the account's stream
 * into the starred table and reconciles locally starred rows with the server. The newest imported
 * publish time is shared between runs through default SharedPreferences.
 */
package com.valrebex.feedly;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valrebex.CategoryInfo;
import com.valrebex.CommonUtil;
import com.valrebex.FeedInfo;
import com.valrebex.FeedMeta;
import com.valrebex.Provider;
import com.valrebex.R;
import com.valrebex.Settings;

import app.feeds.FeedStore;

import data.SyncRecord;

import model.FeedEntry;
import model.FeedlyCategory;
import model.FeedlyProfile;
import model.FeedlyStream;
import model.FeedlySubscription;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FeedlySyncManager {

	HttpClient httpClient;
	FeedSearchClient api;
	Context context;
	
	public FeedlySyncManager(Context context) {
		this.context = context;
		this.httpClient = CommonUtil.createHttpClient(context);
		// The API client reuses the HttpClient built here, so both share one connection setup.
		this.api = new FeedSearchClient(context, this.httpClient);
	}
	
	/**
	 * Compares the subscriptions with the IDs saved by the previous sync, then saves the
	 * current subscription IDs:
	 * - Subscriptions that are still present are dropped from the old list.
	 * - Return the old IDs that are gone, so they can be deleted from the DB.
	 */
	static HashSet<String> updateDiffFile(Context context, List<FeedlySubscription> subs) {
		// When no Feedly ID is stored, this empty set is returned before any file access, so the
		// caller deletes nothing.
		HashSet<String> oldFeeds = new HashSet<String>();
		String feedlyId = Settings.getFeedlyId(context);
		if (feedlyId == null)
			return oldFeeds;
		// The file holds the Feedly ID as its first object, then one String per subscription ID,
		// read until EOFException.
		File diffFile = context.getFileStreamPath("feedly_imp.ser");
		
		if (diffFile.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(
						new FileInputStream(diffFile));
				String otherId = (String)ois.readObject();
				// If the saved ID belongs to another account, the old set stays empty, so
				// switching accounts removes no feeds.
				if (feedlyId.equals(otherId)) {
					try {
						while (true) {
							oldFeeds.add((String)ois.readObject());
						}
					} catch (EOFException eof) {
						// End of the saved IDs.
					}
					
					// Remove new feeds from old.
					for (FeedlySubscription fs : subs) {
						if (fs.id != null) {
							oldFeeds.remove(fs.id);
						}
					}
				}
			} catch (Exception ex) {
				Log.e("FeedlySync", "Error running diff", ex);
			} finally {
				if (ois != null) {
					try { ois.close(); } catch (IOException ioe) { }
				}
			}
		}
		
		// Write new diff.
		ObjectOutputStream oos = null;
		// The file is rewritten even when reading failed or no file existed, so the next run diffs
		// against this run's subscriptions. Example: saved {a,b,c}, current {b,c,d} returns {a},
		// and the file then holds b,c,d.
		try {
			oos = new ObjectOutputStream(
					new FileOutputStream(diffFile));
			oos.writeObject(feedlyId);
			for (FeedlySubscription s : subs) {
				if (s.id != null)
					oos.writeObject(s.id);
			}
			oos.flush();
		} catch (Exception ex) {
			Log.e("FeedlySync", "Error saving a Feedly diff file", ex);
		} finally {
			if (oos != null) {
				try { oos.close(); } catch (IOException ioe) { }
			}
		}
		
		return oldFeeds;
	}
	
	/**
	 * Keys are feed URLs; sync later removes entries from this map, so a fresh map is built per
	 * call.
	 */
	public static Map<String, FeedInfo> getFeedsWithoutUsername(Context context) {
		List<FeedInfo> userFeeds = FeedStore.getFeeds(context, null);
		Map<String, FeedInfo> cleanFeeds = new HashMap<String, FeedInfo>();
		for (FeedInfo feed : userFeeds) {
			FeedMeta meta = FeedMeta.loadMeta(context, feed.url);
			if (meta.getUsername() == null) {
				cleanFeeds.put(feed.url, feed);
			} else {
				Log.w("FeedlySync", "Skipping feed (has username): " + feed.url);
			}
		}
		return cleanFeeds;
	}
	
	long getLastImportedTime() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 0 means no time saved yet or reset, and is passed to getStream as the lower bound.
		return prefs.getLong("feedly_last_imported_item_time", 0);
	}
	
	public void resetLastImportedTime() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().remove("feedly_last_imported_item_time").commit();
	}
	
	public void markEntriesRead(String feedUrl) {
		// A null response leaves every article unchanged.
		JSONObject marks = api.getReadMarkers();
		if (marks == null)
			return;
		ContentValues values = new ContentValues();
		values.put("isRead", 1);
		
		// Mark entries read.
		JSONArray jsonEntries = marks.optJSONArray("entries");
		if (jsonEntries != null) {
			HashSet<String> ids = new HashSet<String>();
			for (int i = 0; i < jsonEntries.length(); i++)
				ids.add(jsonEntries.optString(i));
			// One update marks every listed Feedly entry read, limited to rows still unread.
			String where = "feedlyId ";
			where += CommonUtil.buildInClauseFromSet(ids);
			where += " AND isRead=0";
			context.getContentResolver().update(Provider.articlesUri, values, where, null);
		}
		
		// Mark feeds read up to their "asOf" time.
		JSONArray feedMarks = marks.optJSONArray("feeds");
		if (feedMarks != null) {
			for (int i = 0; i < feedMarks.length(); i++) {
				JSONObject feedObj = feedMarks.optJSONObject(i);
				String streamId = feedObj.optString("id");
				long lastRead = feedObj.optLong("asOf");
				// Stream IDs carry a five-character prefix that substring(5) strips to get the
				// feed URL; IDs of five characters or fewer are skipped.
				if (streamId != null && streamId.length() > 5) {
					String feedUrlOnly = streamId.substring(5);
					
					// A null feedUrl applies every feed marker; a given URL applies only its own
					// marker.
					if (feedUrl == null || feedUrl.equals(feedUrlOnly)) {
						FeedInfo info = FeedStore.getFeedByUrl(context, feedUrlOnly);
						FeedMeta meta = FeedMeta.loadMeta(context, feedUrlOnly);
						// Articles of the feed published at or before asOf are marked read, unless
						// the feed's meta sets bypassGoogleReader.
						if (info != null && !meta.bypassGoogleReader) {
							String[] whereArgs = new String[] { info.id + "", lastRead + "" };
							context.getContentResolver().update(Provider.articlesUri, values,
									"feedId=? AND pubDate<=? AND isRead=0", whereArgs);
						}
						// With a specific URL, the first matching marker ends the method.
						if (feedUrl != null)
							return;
					}
				}
			}
		}
	}
	
	/**
	 * Returns true once at least one page was inserted, and false when no Feedly ID is stored or
	 * the first page request returns null. A null allFeeds is replaced by the username-free feed
	 * map.
	 */
	public boolean syncEntries(Map<String, FeedInfo> allFeeds, boolean recentOnly) {
		long lastImportedTime = 0;
		// Otherwise lastImportedTime stays 0, the same value resetLastImportedTime leads to.
		if (recentOnly) {
			lastImportedTime = getLastImportedTime();
		}
		if (allFeeds == null)
			allFeeds = getFeedsWithoutUsername(context);
		
		String feedlyId = Settings.getFeedlyId(context);
		if (feedlyId == null) {
			Log.e("FeedlySync", "Feedly user ID is null!");
			return false;
		}
		
		// Fetch entries in pages of 50.
		FeedlyStream stream = null;
		String continuation = null;
		boolean firstRequest = true;
		boolean result = false;
		
		String lastId = null, secondLastId = null;
		int loopCount = 0;
		HashSet<String> updatedStarIds = new HashSet<String>();
		while (true) {
			secondLastId = lastId;
			// The first request passes a null continuation; later ones pass the token from the
			// previous page.
			stream = api.getStream(feedlyId, false, continuation, 50, lastImportedTime);
			if (stream == null) {
				break;
			}
			continuation = stream.continuation;
			ContentValues[] values = new ContentValues[stream.items.size()];
			int index = 0;
			for (FeedEntry entry : stream.items) {
				// Only the first item returned is saved, and saveLastImportedTime ignores values
				// not larger than the stored one.
				if (firstRequest) {
					// Save the newest item imported.
					saveLastImportedTime(entry.published);
					firstRequest = false;
				}
				
				lastId = entry.id;
				// Every ID the server returned is collected here for the reconciliation after the
				// loop.
				updatedStarIds.add(lastId);
				ContentValues vals = new ContentValues();
				vals.put("author", entry.author);
				vals.put("content", entry.content);
				if (entry.enclosures != null && entry.enclosures.size() > 0) {
					// Only the first enclosure is stored.
					SyncRecord enclosure = entry.enclosures.get(0);
					vals.put("enclosureLength", enclosure.length);
					vals.put("enclosureType", enclosure.type);
					vals.put("enclosureUrl", enclosure.url);
				}
				if (entry.origin != null && entry.origin.streamId != null && entry.origin.streamId.length() > 5) {
					String feedUrl = entry.origin.streamId.substring(5);
					vals.put("feedUrl", feedUrl);
					FeedInfo info = allFeeds.get(feedUrl);
					// An entry from an unknown feed creates that feed uncategorized; if the
					// save fails, the row has no feedId.
					if (info == null) {
						if (FeedStore.saveFeed(context, entry.origin.title, feedUrl, CategoryInfo.UNCATEGORIZED_ID))
							info = FeedStore.getFeedByUrl(context, feedUrl);
					}
					if (info != null)
						vals.put("feedId", info.id);
				}
				vals.put("feedlyId", entry.id);
				vals.put("guid", entry.guid);
				vals.put("pubDate", entry.published);
				vals.put("title", entry.title);
				vals.put("url", entry.url);
				vals.put("syncStatus", 1);
				values[index++] = vals;
			}
			context.getContentResolver().bulkInsert(Provider.starredUri, values);
			result = true;
			// A page shorter than 50 items ends the loop, and so do a missing continuation, a page
			// that repeats the previous one and a count above 200 full pages, so a server that
			// keeps returning full pages cannot loop forever.
			if (stream.items.size() >= 50) {
				loopCount++;
				// Example: with full pages throughout, the 201st full page raises loopCount to 201
				// and stops the loop. secondLastId equal to lastId means this page ended on the
				// same entry as the previous one.
				if (loopCount > 200 || continuation == null || (secondLastId != null && secondLastId.equals(lastId)))
					break;
			} else
				break;
		}
		
		// Local entries not yet synced that the server returned are marked synced;
		// the others are collected to be sent to Feedly.
		HashSet<Long> syncedRowIds = new HashSet<Long>();
		HashSet<String> updateFeedlyEntries = new HashSet<String>();
		// syncStatus 0 marks locally starred rows not yet confirmed with Feedly.
		Cursor cur = context.getContentResolver().query(Provider.starredUri,
				new String[] { "_id", "feedlyId" },
				"feedlyId IS NOT NULL AND syncStatus=0", null, null);
		if (cur.moveToFirst()) {
			int idIdx = cur.getColumnIndex("_id");
			int feedlyIdx = cur.getColumnIndex("feedlyId");
			do {
				String starredFeedlyId = cur.getString(feedlyIdx);
				if (updatedStarIds.contains(starredFeedlyId))
					syncedRowIds.add(cur.getLong(idIdx));
				else
					updateFeedlyEntries.add(starredFeedlyId);
			} while (cur.moveToNext());
		}
		cur.close();
		// Example: local unsynced IDs {x,y}, server returned x; x's row gets syncStatus 1 here,
		// and y is sent below.
		if (syncedRowIds.size() > 0) {
			String where = "_id ";
			where += CommonUtil.buildInClauseFromSet(syncedRowIds);
			ContentValues values = new ContentValues();
			values.put("syncStatus", 1);
			context.getContentResolver().update(Provider.starredUri, values, where, null);
		}
		
		// Send the IDs the server did not return to Feedly, and mark them synced on success.
		if (updateFeedlyEntries.size() > 0) {
			// If saveItems fails, the rows keep syncStatus 0 and are tried again on the next run.
			if (api.saveItems(feedlyId,
					updateFeedlyEntries.toArray(new String[updateFeedlyEntries.size()]))) {
				String where = "feedlyId ";
				where += CommonUtil.buildInClauseFromSet(updateFeedlyEntries);
				ContentValues values = new ContentValues();
				values.put("syncStatus", 1);
				context.getContentResolver().update(Provider.starredUri, values, where, null);
			}
		}
		
		return result;
	}
	
	public void sync() {
		Map<String, FeedInfo> feedMap = getFeedsWithoutUsername(context);
		List<FeedlySubscription> subs = api.getSubscriptions();
		
		if (subs == null) {
			Log.e("FeedlySync", "Cannot sync without subscriptions!");
			return;
		}

		// Edit or create all of the subscriptions.
		for (FeedlySubscription fs : subs) {
			// IDs too short to hold the five-character prefix are skipped.
			if (fs.id == null || fs.id.length() <= 5) { continue; }
			String feedUrl = fs.id.substring(5);
			FeedInfo info = feedMap.get(feedUrl);
			// Removing matched URLs leaves in feedMap only local feeds that Feedly lacks; they are
			// subscribed below.
			if (feedMap.containsKey(feedUrl))
				feedMap.remove(feedUrl);
			long categoryId = CategoryInfo.UNCATEGORIZED_ID;
			if (fs.categories != null && fs.categories.size() > 0) {
				// Create or save category.
				for (FeedlyCategory cat : fs.categories) {
					if (cat == null || cat.label == null)
						continue;
					categoryId = FeedStore.ensureCategory(context, cat.label, cat.id);
					// For a new feed the first labelled category wins. For an existing feed the
					// scan stops at the feed's current category, otherwise the last labelled
					// category is used. ensureCategory runs for each category visited.
					if (info == null || categoryId == info.categoryId)
						break;
				}
			}
			
			// Runs for every subscription, so titles and categories from Feedly overwrite local
			// ones.
			FeedStore.saveFeed(context, fs.title, feedUrl, categoryId);
		}	
		
		// Remove feeds removed from Feedly.
		HashSet<String> removeFeeds = updateDiffFile(context, subs);
		String where = "url in (";
		int fcount = 0;
		if (removeFeeds.size() > 0) {
			String[] whereArgs = new String[removeFeeds.size()];
			for (String subscriptionId : removeFeeds) {
				// Builds "url in (?,?,...)" with one placeholder per removed ID; the URL is also
				// dropped from feedMap so it is not resubscribed.
				String removedFeedUrl = subscriptionId.substring(5);
				where += "?";
				whereArgs[fcount] = removedFeedUrl;
				fcount++;
				if (fcount < removeFeeds.size())
					where += ",";
				feedMap.remove(removedFeedUrl);
			}
			where += ")";
			context.getContentResolver().delete(Provider.feedsUri, where, whereArgs);
		}
		
		// Sync any feeds that were created in the reader that need to be in Feedly.
		Map<String, FeedlyCategory> allCategories = new HashMap<String, FeedlyCategory>();
		List<FeedlyCategory> categories = api.getCategories();
		if (categories != null) {
			for (FeedlyCategory cat : categories) {
				if (cat.label == null)
					continue;
				// Lower-cased keys make the category match below case-insensitive.
				allCategories.put(cat.label.toLowerCase(Locale.US), cat);
			}
		}
		String feedlyId = Settings.getFeedlyId(context);
		// The profile is fetched only when no ID is stored, and its ID is saved for later runs.
		if (feedlyId == null) {
			FeedlyProfile profile = api.getProfile();
			if (profile != null)
				Settings.setFeedlyId(context, feedlyId = profile.id);
		}
		for (FeedInfo info : feedMap.values()) {
			String categoryTitle = FeedStore.getCategoryTitle(context, info.categoryId);
			if (categoryTitle == null)
				categoryTitle = context.getString(R.string.uncategorized);
			FeedlyCategory cat = allCategories.get(categoryTitle.toLowerCase(Locale.US));
			List<FeedlyCategory> cats = new ArrayList<FeedlyCategory>();
			// Without a matching Feedly category and without a Feedly ID, the feed is subscribed
			// with an empty category list.
			if (cat == null) {
				if (feedlyId != null) {
					cat = new FeedlyCategory();
					cat.label = categoryTitle;
					cat.id = "user/" + feedlyId + "/category/" + categoryTitle;
					cats.add(cat);
				}
			} else
				cats.add(cat);
			api.subscribe(info.url, info.title, cats);
		}
		
		// Fetch entries newer than the last import.
		syncEntries(null, true);
		
		// Perform mark-read syncing after entries.
		markEntriesRead(null);
	}
	
	/**
	 * Keeps the larger of the stored and given times, so the stored time never moves backwards.
	 */
	void saveLastImportedTime(long time) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long existingTime = prefs.getLong("feedly_last_imported_item_time", 0);
		if (time > existingTime)
			prefs.edit().putLong("feedly_last_imported_item_time", time).commit();
	}
	
}
