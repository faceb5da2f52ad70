/*
 * Reads and updates article rows through the ContentResolver at Provider.articlesUri and keeps
 * copies of starred articles at Provider.starredUri. Two insert paths, one for Feedly stream
 * entries and one for parsed FeedItem lists, both look up the feed row by URL and create it when
 * absent. When the feed's FeedMeta has noHistory set, they delete its old articles, skip entries
 * that CommonUtil.isCacheExpired flags for their publish time, and bulk insert the rest. Starring
 * copies an article row into the starred table before flagging the article, while unstarring
 * removes by guid from both tables. The held Context is the only state.
 */
package feed.store;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import app.feeds.FeedStore;

import com.valrebex.CategoryInfo;
import com.valrebex.CommonUtil;
import com.valrebex.FeedInfo;
import com.valrebex.FeedItem;
import com.valrebex.FeedMeta;
import com.valrebex.Provider;
import com.valrebex.feedly.FeedlyService;

import data.SyncRecord;

import model.FeedEntry;
import model.FeedlyStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedItemStore {

    /**
     * Projection for the article query in starItem, which copies only some of these columns into
     * the starred row.
     */
    public static final String[] columns = new String[]{
            "_id",
            "pubDate",
            "feedId",
            "content",
            "commentsRss",
            "guid",
            "isRead",
            "isStarred",
            "link",
            "linkRelated",
            "title",
            "author",
            "enclosureLength",
            "enclosureType",
            "enclosureUrl",
            "feedlyId"
    };
    /**
     * Source of every ContentResolver call and the Context handed to FeedStore, FeedMeta,
     * CommonUtil and FeedlyService.
     */
    Context context;

    public FeedItemStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the feedlyIds of entries the stream reports as unread but that are stored as read
     * locally; for unread entries a and c it queries "(feedlyId in ('a','c') AND isRead=1)".
     */
    public String[] getReadFeedlyIds(FeedlyStream feedlyStream) {
        String[] result;
        String SQL = "(feedlyId in (";
        boolean foundSome = false;
        for (FeedEntry entry : feedlyStream.items) {
            if (entry.unread) {
                // Each id is quoted and escaped by sqlEscapeString before it is joined into the IN
                // list.
                SQL = SQL + DatabaseUtils.sqlEscapeString(String.valueOf(entry.id)) + ",";
                foundSome = true;
            }
        }

        // With no unread entries the query is skipped, since it would otherwise contain an empty
        // "in ()" list.
        if (!foundSome) {
            return new String[0];
        }

        // Drops the trailing comma left by the loop before closing the list and adding the read
        // filter.
        SQL = SQL.substring(0, SQL.length() - 1) + ") AND isRead=1)";

        Cursor cursor = context.getContentResolver().query(
                Provider.articlesUri,
                new String[]{"feedlyId"},
                SQL,
                null, null);


        if (cursor.moveToFirst()) {
            // The array is sized from the cursor's row count, so it holds exactly one entry per
            // matching row.
            result = new String[cursor.getCount()];
            int idColumn = cursor.getColumnIndex("feedlyId");
            int i = 0;
            do {
                result[i++] = cursor.getString(idColumn);
            } while (cursor.moveToNext());
        } else result = new String[0];
        cursor.close();
        return result;
    }

    public void markAllRead() {
        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);
        // Only rows that are still unread are touched.
        context.getContentResolver().update(Provider.articlesUri, cv, "isRead=0", null);
    }

    /**
     * A single id uses placeholders and also requires isRead=0, so the returned count excludes
     * rows that were already read. Several ids are joined into a literal list instead, so for ids
     * 4 and 9 the clause is "_id IN (4,9)" with no read filter, and already-read rows count too.
     */
    public int markRead(Long... ids) {
        int result = 0;

        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);

        if (ids.length == 1) {
            result = context.getContentResolver().update(
                    Provider.articlesUri,
                    cv, "_id=? AND isRead=?",
                    new String[]{ids[0] + "", "0"});
        } else {
            String SQL = "_id IN (";
            for (int i = 0; i < ids.length; i++) {
                SQL += ids[i];
                if (i < ids.length - 1) SQL += ",";
            }
            SQL += ")";
            result = context.getContentResolver().update(Provider.articlesUri, cv, SQL, null);
        }

        return result;
    }


    public void markCategoryRead(CategoryInfo categoryInfo) {

        // Without a feed list the category is left unchanged.
        if (categoryInfo.feeds == null)
            return;

        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);

        String SQL = "isRead=0";

        // An all-items category marks every unread article; otherwise the update is limited by the
        // feed-id clause FeedStore builds from the category's feeds.
        if (!categoryInfo.isAllItems()) {
            SQL = SQL + " AND " + FeedStore.buildFeedIdClause(categoryInfo.feeds);
        }
        context.getContentResolver().update(Provider.articlesUri, cv, SQL, null);
    }

    public void markFeedRead(FeedInfo feedInfo) {
        ContentValues cv = new ContentValues();
        cv.put("isRead", 1);

        String SQL = "isRead=0";
        // The feed id is passed as a selection argument, and only unread rows of that feed change.
        SQL = SQL + " AND feedId=?";
        String[] selectionArgs = new String[]{feedInfo.id + ""};
        context.getContentResolver().update(Provider.articlesUri, cv, SQL, selectionArgs);
    }

    @SuppressLint("Range")
    public void starItem(long articleId, String feedUrl) {
        ContentValues values;
        Uri uri = ContentUris.withAppendedId(Provider.articlesUri, articleId);
        // Looks up the article by appending its id to the articles URI and reading the columns
        // above.
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        try {
            values = new ContentValues();

            // The starred row is inserted only when the article exists. The flag update below runs
            // either way.
            if (cursor.moveToFirst()) {
                values.put("content", cursor.getString(cursor.getColumnIndex("content")));
                values.put("feedId", cursor.getString(cursor.getColumnIndex("feedId")));
                values.put("guid", cursor.getString(cursor.getColumnIndex("guid")));
                values.put("pubDate", cursor.getString(cursor.getColumnIndex("pubDate")));
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                // The article's "link" column is stored under "url" in the starred table, and
                // the feed URL goes into "feedUrl".
                values.put("url", cursor.getString(cursor.getColumnIndex("link")));
                // Enclosure length is read as a long; the other copied columns are read as
                // strings.
                values.put("enclosureLength", cursor.getLong(cursor.getColumnIndex("enclosureLength")));
                values.put("enclosureType", cursor.getString(cursor.getColumnIndex("enclosureType")));
                values.put("enclosureUrl", cursor.getString(cursor.getColumnIndex("enclosureUrl")));
                values.put("feedlyId", cursor.getString(cursor.getColumnIndex("feedlyId")));
                values.put("author", cursor.getString(cursor.getColumnIndex("author")));
                values.put("commentsRss", cursor.getString(cursor.getColumnIndex("commentsRss")));
                values.put("feedUrl", feedUrl);
                context.getContentResolver().insert(Provider.starredUri, values);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Clearing the reused values keeps the copied starred columns out of the article update,
        // so only isStarred is written.
        values.clear();
        values.put("isStarred", 1);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * The id of the article with this guid in this feed, or -1. A row of the starred view keeps
     * the starred table's id, so starring it again finds its article through this.
     */
    public long findArticleId(String guid, long feedId) {
        // try-with-resources closes the cursor. The first matching row's _id is returned, and -1
        // is returned for a null cursor or no match.
        try (Cursor cursor = context.getContentResolver().query(Provider.articlesUri, new String[]{"_id"},
                "guid=? AND feedId=?", new String[]{guid, feedId + ""}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    public void markUnread(long id) {
        ContentValues cv = new ContentValues();
        cv.put("isRead", 0);
        // Sets the row unread whatever its current state.
        context.getContentResolver().update(Provider.articlesUri, cv, "_id=?", new String[]{id + ""});
    }


    public void unstarItem(String guid) {
        String[] selectionArgs = new String[]{guid};
        // Removes every starred row with this guid, then clears the flag on every article row
        // carrying the same guid, whichever feed it belongs to.
        context.getContentResolver().delete(Provider.starredUri, "guid=?", selectionArgs);
        ContentValues values = new ContentValues();
        values.put("isStarred", 0);
        context.getContentResolver().update(Provider.articlesUri, values, "guid=?", selectionArgs);
    }

    public int insertFeedlyEntries(String feedUrl, FeedlyStream stream) {

        FeedInfo feedInfo = FeedStore.getFeedByUrl(this.context, feedUrl);

        if (feedInfo == null) {
            // An unknown feed is saved as uncategorized under the stream's title and then read
            // back. It is subscribed on Feedly only when saveFeed reports success.
            boolean result = FeedStore.saveFeed(this.context, stream.title, feedUrl, CategoryInfo.UNCATEGORIZED_ID);
            feedInfo = FeedStore.getFeedByUrl(this.context, feedUrl);
            if (result) FeedlyService.subscribe(this.context, feedUrl, feedInfo.title, null);
        }

        long feedId = feedInfo.id;

        // Feed meta is loaded by the stored feed's URL.
        FeedMeta meta = FeedMeta.loadMeta(this.context, feedInfo.url);

        if (meta.noHistory) {
            // With noHistory, all of the feed's earlier articles are deleted so only this batch
            // remains.
            this.context.getContentResolver().delete(Provider.articlesUri, "feedId=?", new String[]{feedId + ""});
        }


        // Maps each inserted guid to its Feedly id so that rows the bulk insert did not add can
        // get their feedlyId afterwards.
        Map<String, String> idFeedlyIdMap = new HashMap<>();

        List<ContentValues> rows = new ArrayList<>();
        for (FeedEntry entry : stream.items) {

            if (CommonUtil.isCacheExpired(this.context, entry.published))
                continue;

            ContentValues values = new ContentValues();
            values.put("author", entry.author);
            values.put("content", entry.content);
            values.put("pubDate", entry.published);
            values.put("feedId", feedId);
            values.put("link", entry.link);
            values.put("title", entry.title);
            // fall back to a unique guid when the entry has none
            if (entry.guid == null)
                entry.guid = System.nanoTime() + "";
            values.put("guid", entry.guid);
            // Stored read state is the inverse of the entry's unread flag.
            values.put("isRead", !entry.unread);
            values.put("feedlyId", entry.id);

            // Only the first enclosure is kept.
            if (entry.enclosures != null && entry.enclosures.size() > 0) {
                SyncRecord enclosure = entry.enclosures.get(0);
                values.put("enclosureLength", enclosure.length);
                values.put("enclosureUrl", enclosure.url);
                values.put("enclosureType", enclosure.type);

            }
            // Keyed by the guid actually stored, including a generated one.
            idFeedlyIdMap.put(entry.guid, entry.id);

            rows.add(values);
        }

        // If every entry was skipped or the stream was empty, nothing is inserted and 0 is
        // returned.
        if (rows.size() == 0) return 0;

        ContentResolver contentResolver = this.context.getContentResolver();
        int result = contentResolver.bulkInsert(Provider.articlesUri, rows.toArray(new ContentValues[rows.size()]));

        // some rows already existed; attach the feedly ids to the ones missing them
        if (result < stream.items.size()) {
            Cursor cursor = this.context.getContentResolver().query(Provider.articlesUri, new String[]{"_id", "guid"},
                    "feedlyId IS NULL AND guid " + CommonUtil.buildInClauseFromSet(idFeedlyIdMap.keySet()), null, null);
            if (cursor.moveToFirst()) {
                ContentValues feedlyIdValues = new ContentValues();
                int idIndex = cursor.getColumnIndex("_id");
                int guidIndex = cursor.getColumnIndex("guid");
                do {
                    long rowId = cursor.getLong(idIndex);
                    String guid = cursor.getString(guidIndex);
                    String feedlyId = idFeedlyIdMap.get(guid);
                    // Guards against a returned guid that has no entry in the map.
                    if (feedlyId != null) {
                        feedlyIdValues.clear();
                        feedlyIdValues.put("feedlyId", feedlyId);
                        // Each row is updated through its own id URI, so one update call is made
                        // per matched row.
                        this.context.getContentResolver().update(ContentUris.withAppendedId(Provider.articlesUri, rowId),
                                feedlyIdValues, null, null);
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }


        return result;
    }

    public int insertFeedItems(String feedName, String url, List<FeedItem> items) {

        FeedInfo feedInfo = FeedStore.getFeedByUrl(this.context, url);

        if (feedInfo == null) {
            // An unknown feed is saved as uncategorized under the given name, with no Feedly
            // subscription, and then read back.
            FeedStore.saveFeed(this.context, feedName, url, CategoryInfo.UNCATEGORIZED_ID);
            feedInfo = FeedStore.getFeedByUrl(this.context, url);
        }

        long feedId = feedInfo.id;

        // Unlike the Feedly path, meta is loaded by the URL parameter.
        FeedMeta meta = FeedMeta.loadMeta(this.context, url);

        if (meta.noHistory) {
            this.context.getContentResolver().delete(Provider.articlesUri, "feedId=?", new String[]{feedId + ""});
        }


        Set<String> guidset = new HashSet<>();
        Cursor cursor = this.context.getContentResolver()
                .query(Provider.articlesUri, new String[]{"guid"},
                                "feedId=?", new String[]{Long.toString(feedId)}, null);
        try {
            int guidIndex = cursor.getColumnIndex("guid");
            if (cursor.moveToFirst()) {
                do {
                    guidset.add(cursor.getString(guidIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        List<ContentValues> rows = new ArrayList<>();

        for (FeedItem item : items) {

            // Only items with a date are checked for expiry. Undated items are kept and get the
            // current time as pubDate.
            if (item.getDate() != null && CommonUtil.isCacheExpired(this.context, item.getDate().getTime()))
                continue;

            ContentValues values = new ContentValues();
            values.put("author", item.getAuthor());
            values.put("commentsRss", item.getProperty("commentRss"));
            values.put("categories", item.getProperty("category"));
            values.put("content", item.getMarkup());
            values.put("pubDate", item.getDate() == null ? System.currentTimeMillis() : item.getDate().getTime());
            values.put("feedId", feedId);
            values.put("link", item.getProperty("link"));
            values.put("linkRelated", item.getProperty("link_related"));
            values.put("title", item.getProperty("title"));
            // Every parsed item is inserted as unread.
            values.put("isRead", false);
            values.put("enclosureLength", item.getProperty("enclosure_length"));
            values.put("enclosureUrl", item.getProperty("enclosure_url"));
            values.put("enclosureType", item.getProperty("enclosure_type"));

            // use the first available identifier as guid
            String id = item.getProperty("guid");
            if (id == null) {
                id = item.getProperty("link");
            }
            if (id == null) {
                id = item.getProperty("link_related");
            }
            if (id == null) {
                id = item.getProperty("id");
            }
            // The last fallback joins the title hash and the date hash. A title "A" dated 1000 ms
            // after the epoch gives "65-1000". Items with none of the identifiers and no title or
            // date are dropped.
            if (id == null) {
                if (item.getTitle() != null && item.getDate() != null)
                    id = item.getTitle().hashCode() + "-" + item.getDate().hashCode();
                else
                    continue;
            }

            values.put("guid", id);

            rows.add(values);
        }

        if (rows.size() == 0) return 0;

        // Returns the number of rows the provider reports as inserted.
        return this.context.getContentResolver()
                .bulkInsert(Provider.articlesUri, rows.toArray(new ContentValues[rows.size()]));
    }
}
