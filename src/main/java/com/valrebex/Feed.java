/*
 * Holds one feed's URL and the results of its last refresh, and refreshes it through loadContent.
 * That method reads the feed's FeedMeta and moves any user:password found in the URL into it. It
 * then loads new items either from the sync stream client or from FeedLoader, which also receives
 * this object. On success with saveResults it stamps and saves the meta, trims stored articles and
 * may prune cached images. Loaders set the item list, title, error and success flag through the
 * setters, and callers read them back.
 */
package com.valrebex;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cache.ImageCache;

import com.valrebex.feedly.FeedSearchClient;

import feed.store.FeedItemStore;
import feed.store.FeedLoader;
import feed.store.LoadResult;

import model.FeedlyStream;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.feeds.FeedStore;

import org.apache.http.impl.client.DefaultHttpClient;

public class Feed implements Serializable {

	static final boolean DEBUG = false;
	private static final long serialVersionUID = 1;
	public static final String TAG = "Feed";

	public static final int CONNECTION_READ_TIMEOUT = 30000;
	public static final int CONNECTION_TIMEOUT = 10000;
	private List<FeedItem> mContentItems;

	/**
	 * Transient fields such as the error and title are not kept when the object is serialized, and
	 * come back as null or false.
	 */
	private transient Throwable error = null;
	private String mEncoding = "utf-8";

	int mNewItemCount;

	boolean mStarred;
	private transient CharSequence mTitle;
	private String mUrl;
	protected transient boolean open = false;
	private boolean success = false;

	public Feed(String url) {
		this.mUrl = url;
	}

	public synchronized List<FeedItem> getContentItems() {
		return mContentItems;
	}

	public String getEncoding() {
		return mEncoding;
	}

	public Throwable getError() {
		return error;
	}

	public int getNewItemCount() {
		return mNewItemCount;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isStarred() {
		if (mStarred) {
			return true;
		}
		// A true result is cached, so once the URL was the starred pseudo-URL this keeps returning
		// true even after setUrl changes it.
		return mStarred = "starred:".equals(mUrl);
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Returns 0 on success or when skipped for starred feeds, and -1 when the URL is null or no
	 * stored feed record matches it. Otherwise it returns the loader's error code. success is
	 * reset first so a failed run never reports the previous result.
	 */
	public int loadContent(boolean force, Context c, DefaultHttpClient client,
			boolean saveResults) {
		if (mUrl == null) { return -1; }
		success = false;
		int total = -1;
		boolean feedlyMode = Settings.isFeedlySync(c);
		if (isStarred()) {
			Log.e(TAG, "Wrong loader -- starred items should be loaded from DB");
			return 0;
		}

		FeedMeta meta = FeedMeta.loadMeta(c, mUrl);
		// A non-empty stored username forces the direct loader below, even in sync mode.
		if (meta.getUsername() != null && meta.getUsername().length() > 0) {
			meta.bypassGoogleReader = true;
		}

		// Credentials embedded in the URL are moved into the feed meta
		Uri uri = Uri.parse(mUrl);
		if (uri.getUserInfo() != null) {
			String[] parts = uri.getUserInfo().split(":");
			if (parts.length == 2) {
				// The username must be set before setPassword, which throws without one and
				// encrypts with a key built from the username.
				meta.setUsername(parts[0]);
				meta.setPassword(parts[1]);
				meta.bypassGoogleReader = true;
				String newUrl = mUrl.replace(uri.getUserInfo() + "@", "");
				FeedInfo fi = FeedStore.getFeedByUrl(c, mUrl);
				if (fi != null) {
					fi.url = newUrl;
					FeedStore.updateFeedRecord(fi, c);
					FeedMeta.deleteMeta(c, mUrl);
					FeedMeta.saveMeta(c, newUrl, meta);
					mUrl = newUrl;
				} else {
					Log.e(TAG, "loadContent: Failed to load FeedInfo for URL: " + mUrl);
					return -1;
				}
			}
		}

		// The sync stream is used only for unforced refreshes, of feeds without their own
		// credentials, while sync mode is on.
		if (!force && !meta.bypassGoogleReader && feedlyMode) {
			FeedSearchClient feedlyClient = new FeedSearchClient(c, client);
			boolean onlyNew = Settings.isFeedlyOnlyNew(c);
			long since = meta.crawled;
			// since is the later of the last crawl time and the newest item time; for example,
			// crawled 1000 and newest 1500 give 1500. When not fetching only new items, since is
			// set to 0.
			if (meta.newestItemRawDate != null) {
				since = Math.max(since, meta.newestItemRawDate.getTime());
			}
			if (!onlyNew) {
				since = 0;
			}
			FeedlyStream result = feedlyClient.getStream(mUrl, onlyNew, null, 50, since);
			if (result != null) {
				success = true;
				FeedItemStore store = new FeedItemStore(c);
				mNewItemCount = store.insertFeedlyEntries(mUrl, result);
				String[] readItems = store.getReadFeedlyIds(result);
				if (readItems.length > 0) {
					feedlyClient.markItemsRead(readItems);
				}
				if (result.items.size() > 0) {
					// The first returned item's timestamp becomes the next crawl start.
					meta.crawled = result.items.get(0).timestamp;
				}
			}
		} else {
			LoadResult result = FeedLoader.load(c, mUrl, client, this, saveResults);
			if (result.error) {
				Log.e(TAG, "SaxLoader returned error: " + result.errorCode);
				return result.errorCode;
			}
			success = true;
			total = result.total;
			mNewItemCount = result.newItemCount;
		}

		if (success && saveResults) {
			meta.lastUpdated = System.currentTimeMillis();
			FeedMeta.saveMeta(c, mUrl, meta);
			// Delete oldest articles from DB if needed
			int maxMessages = FeedStore.getMaxMessages(c, mUrl);
			// -1 means there is no per-feed limit. The cap is then the loaded total, or 100 when
			// no total is known, and never above 1000. The sync path leaves total at -1 and so
			// gets 100, while a total of 2500 gives 1000.
			if (maxMessages == -1) {
				int base = total <= 0 ? 100 : total;
				maxMessages = Math.min(base, 1000);
			}
			FeedInfo fi = FeedStore.getFeedByUrl(c, mUrl);
			if (fi != null) {
				FeedStore.trimArticles(c, fi.id, maxMessages);
			} else {
				Log.e(TAG, "loadContent: Failed to load FeedInfo for URL: " + mUrl);
				return -1;
			}

			int cacheImagesMode = Settings.getCacheImages(c);
			if (meta.cacheImages || cacheImagesMode > 1) {
				ImageCache.pruneImages(mUrl);
			}
		}

		return 0;
	}

	public synchronized void reverseContentItems() {
		if (mContentItems != null) {
			Collections.reverse(mContentItems);
		}
	}

	public void setContentItems(List<FeedItem> contentItems) {
		this.mContentItems = contentItems;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setTitle(CharSequence title) {
		this.mTitle = title;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
}
