/*
 * Reads and writes the app's feeds, categories and articles through the content URIs on Provider.
 * It also keeps small pieces of state in a private SharedPreferences file and in a private file
 * named catstate.dat. The save helpers for categories and feeds first look up a row by title or
 * URL, then either update it or insert a new one, so importing the same feed twice adds one row.
 * OPML import turns a local or remote file into {url, title, category} triples and passes each one
 * through ensureCategory and saveFeed; exportOpml writes categories and feeds back in the same
 * nested layout. The last-seen article id saved by markLatestArticleSeen is the threshold that
 * countNewArticles counts from.
 */
package app.feeds;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.valrebex.CategoryInfo;
import com.valrebex.CommonUtil;
import com.valrebex.FeedInfo;
import com.valrebex.FeedMeta;
import com.valrebex.FaviconCache;
import com.valrebex.Provider;
import com.valrebex.R;
import com.valrebex.Settings;
import com.valrebex.feedly.FeedlyService;
import cache.ImageCache;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;


public class FeedStore {

    /**
     * Shared counter for nextColor. It is static and nothing here resets it, so the color sequence
     * continues across every category created in the process.
     */
    private static int colorIndex=0;
    /**
     * Palette that nextColor cycles through for the tags of new categories. With nine entries, the
     * tenth category created gets the first color again.
     */
    public static final String[] colors = { "#a4c639", "#4169E1", "#fec826", "#7ea0d7", "#c42222",
        "#11d268","#cb11d2", "#BC8F8F", "#FFFFE0" } ;

    /**
     * A per-feed limit from FeedMeta wins over the global preference. A missing meta, or a
     * maxMessages of 0, falls through to the preference.
     */
    public static int getMaxMessages(Context ctx, String feedUrl) {

        FeedMeta feedMeta = FeedMeta.loadMeta(ctx, feedUrl);
        if (feedMeta != null && feedMeta.maxMessages != 0)
            return feedMeta.maxMessages;

        SharedPreferences prefs = CommonUtil.getPreferences(ctx);
        // The preference is stored as a string. -1 is returned when it is unset, and also when it
        // is not a number, through the catch below.
        String maxMessages = prefs.getString("max_messages", "-1");

        try {
            return Integer.parseInt(maxMessages);
        } catch (NumberFormatException e) {
            return -1;
        }

    }

    /**
     * An article counts as new when its row id is above the stored last-seen id. When nothing is
     * stored the threshold is 0, so every article counts.
     */
    public static int countNewArticles(Context ctx) {
        return countArticlesAfter(ctx, getLastSeenArticleId(ctx));
    }

    public static Map<Long, Long> getLatestPubDates(Context ctx){
        // The groupBy=feedId query parameter asks the provider to group rows by feed, so each
        // cursor row holds one feed's newest pubDate under the alias date.
        Uri groupBy = Uri.parse(Provider.articlesUri.toString() + "?groupBy=feedId");
        Map<Long, Long> map = new HashMap<>();

        Cursor c = ctx.getContentResolver().query(groupBy, new String[]{"MAX(pubDate) as date","feedId"}, null, null, null);
        try{
            if (c.moveToFirst()) {

                int aDate = c.getColumnIndex("date");
                int aFeedId = c.getColumnIndex("feedId");

                do{
                    long date = c.getLong(aDate);
                    long feedId = c.getLong(aFeedId);
                    // A feed with no articles produces no row, so it is missing from the map.
                    // Callers must treat an absent key as no date.
                    map.put(feedId, date);
                }
                while (c.moveToNext());
            }

        }
        finally{
            c.close();
        }

        return map;
    }

    public static String nextColor() {
        // Post-increment, then modulo: with colorIndex at 10 this returns colors[10 % 9] =
        // colors[1] and leaves the counter at 11.
        return colors[colorIndex++ % colors.length];
    }

    /**
     * Returns the _id of the category with exactly this title, creating the category when none
     * exists. An existing row keeps its title and tag; its feedlyId is overwritten only when a
     * non-null id differs from the stored one, so a null feedlyId never clears a stored value. A
     * new row starts at sortOrder 0 and takes the next palette color as its tag. If several rows
     * share the title, only the first one returned is used.
     */
    @SuppressLint("Range")
    public static long ensureCategory(final Context ctx, String title,
                                      String feedlyId) {

        final ContentResolver cr = ctx.getContentResolver();

        Cursor c = cr.query(Provider.categoriesUri, new String[] { "_id", "feedlyId" },
                "title=?", new String[] { title }, null);

        try {
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex("_id"));

                if (feedlyId != null && !feedlyId.equals(c.getString(c.getColumnIndex("feedlyId")))) {
                    // A category with this name already exists but its Feedly ID
                    // differs from the given one, so we update it.
                    ContentValues cv = new ContentValues();
                    cv.put("feedlyId", feedlyId);
                    cr.update(ContentUris.withAppendedId(Provider.categoriesUri, id),
                            cv, null, null);
                }
                return id;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("title", title);
                cv.put("sortOrder", 0);
                cv.put("tag", nextColor());
                if (feedlyId != null) {
                    cv.put("feedlyId", feedlyId);
                }

                Uri newCategory = cr.insert(Provider.categoriesUri, cv);
                // parseId reads the trailing numeric segment of the URI that insert returns for
                // the new row.
                return ContentUris.parseId(newCategory);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Every value this class stores in preferences (last-seen id, update report, URI lists) goes
     * into this one private preferences file.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("ValreBex", Context.MODE_PRIVATE);
    }

    /**
     * count(*) is aliased to count so the column can be looked up by name. The method returns 0 if
     * no row comes back or the alias is missing.
     */
    public static int countStarredArticles(Context ctx) {
        Cursor c = ctx.getContentResolver().query(Provider.starredUri,
                new String[] { "count(*) as count" }, null, null, null);
        try {
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex("count");
                if (idx >= 0) {
                    return c.getInt(idx);
                }
            }
        } finally {
            c.close();
        }

        return 0;
    }

    /**
     * The id is bound as a string argument. For example, articleId 120 counts the rows with _id
     * 121 and above.
     */
    public static int countArticlesAfter(Context ctx, long articleId) {
        Cursor c = ctx.getContentResolver().query(Provider.articlesUri,
                new String[] { "count(*) as count" }, "_id>?",
                new String[] { articleId + "" }, null);
        try {
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex("count");
                if (idx >= 0) {
                    return c.getInt(idx);
                }
            }
        } finally {
            c.close();
        }

        return 0;
    }

    /**
     * Only rows of this feed whose isRead equals 0 are counted.
     */
    public static int countUnreadInFeed(Context ctx, long feedId) {
        Cursor c = ctx.getContentResolver().query(Provider.articlesUri,
                new String[] { "count(*) as count" }, "feedId=? AND isRead=?",
                new String[] { feedId + "", "0" }, null);
        try {
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex("count");
                if (idx >= 0) {
                    return c.getInt(idx);
                }
            }
        } finally {
            c.close();
        }

        return 0;
    }

    /** Unread articles of all feeds together. */
    public static int getUnreadCount(Context ctx) {
        // Adds up the per-feed counts: {3→4, 7→2} gives 6, and an empty map gives 0.
        int total = 0;
        for (int count : getUnreadCounts(ctx).values()) {
            total += count;
        }
        return total;
    }

    public static Map<Long, Integer> getUnreadCounts(Context ctx) {
        Uri groupBy = Uri.parse(Provider.articlesUri.toString() + "?groupBy=feedId");
        // The isRead=0 filter is applied before grouping, so a feed whose articles are all read is
        // missing from the map instead of being mapped to 0.
        Cursor c = ctx.getContentResolver().query(groupBy, new String[]{"count(*) as count","feedId"}, "isRead=0", null, null);

        Map<Long, Integer> map = new HashMap<Long, Integer>();

        try{
        if (c.moveToFirst()) {

            int aCount = c.getColumnIndex("count");
            int aFeedId = c.getColumnIndex("feedId");

            do{
              int unread = c.getInt(aCount);
              long feedId = c.getLong(aFeedId);

              map.put(feedId, unread);
            }
            while (c.moveToNext());
        }

            }
            finally{
                c.close();
            }

        return map;
    }

    /**
     * Returns the number of feeds newly inserted, or -1 when parseOpml returns null. A feed
     * already stored under the same URL is updated but not counted. Each triple is {url, title,
     * category}, so data[1] goes to saveFeed as the title and data[0] as the URL. A triple without
     * a category is saved under UNCATEGORIZED_ID.
     */
    public static int importOpml(final String opmlPath, final Context ctx) {
        ArrayList<String[]> feeds = FeedStore.parseOpml(opmlPath);

        if (feeds != null) {
            int added = 0;
            for (String[] data : feeds) {

                long catId = CategoryInfo.UNCATEGORIZED_ID;
                // The null feedlyId leaves the feedlyId of an existing category untouched.
                if (data[2] != null) {
                    catId = FeedStore.ensureCategory(ctx, data[2], null);
                }
                if (FeedStore.saveFeed(ctx, data[1], data[0], catId)) {
                    ++added;
                }
            }
            return added;
        }

        return -1;
    }

    /**
     * Reverses saveUriList by splitting on commas and then decoding each piece. This works because
     * Uri.encode escapes any comma inside an entry, so "a%2Cb,c" becomes ["a,b", "c"]. The method
     * returns null when the preference has never been written.
     */
    public static String[] readUriList(String prefName, Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        String stored = prefs.getString(prefName, null);
        if (stored != null) {
            String[] uris = stored.split(",");
            for (int i = 0; i < uris.length; ++i) {
                uris[i] = Uri.decode(uris[i]);
            }
            // An empty stored string splits into one empty element. This check turns it into a
            // zero-length array, so saving an empty list and reading it back gives an empty list.
            if (uris.length == 1 && "".equals(uris[0])) {
                return new String[0];
            } else {
                return uris;
            }
        } else
            return null;
    }

    public static void markListModified(Context ctx) {
        getPrefs(ctx).edit().putLong("list_modified_timestamp", System.currentTimeMillis()).apply();
    }

    /**
     * Returns {xmlUrl, title, category} triples, or null for a null path or for any error while
     * opening or parsing. Paths starting with "http" are fetched over a URLConnection; anything
     * else is read as a file.
     */
    public static ArrayList<String[]> parseOpml(String path) {
        InputStream is = null;

        try {
            ArrayList<String[]> result = new ArrayList<String[]>();

            if (path == null)
                return null;

            if (path.startsWith("http")) {
                URL url = new URL(path);
                URLConnection uc = url.openConnection();
                uc.setRequestProperty("accept",
                        "text/xml, application/rss+xml, application/xml, text/html, "
                                + "image/jpeg, image/png, text/*, image/*, */*");
                is = uc.getInputStream();
            } else {
                // A relative path is resolved under the external storage root, so "backup.opml"
                // becomes "<root>/backup.opml". A path starting with "/" is used as given.
                if (!path.startsWith("/"))
                    path = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/" + path;
                is = new FileInputStream(path);
            }

            XmlPullParser parser = Xml.newPullParser();
            // With a null encoding the parser works out the encoding from the document itself.
            parser.setInput(is, null);

            // Tracking the outline depth resolves one category level
            String nextCategory = null;
            // depth counts the outline elements that are open. Only an outline at depth 1 can set
            // the category, so deeper nesting collapses into the enclosing top-level category.
            int depth = 0;

            for (int event = parser.next(); event != (XmlPullParser.END_DOCUMENT); event = parser.next()) {
                try {
                    switch (event) {
                        case XmlPullParser.START_TAG: {
                            if ("outline".equals(parser.getName())) {
                                ++depth;
                                String title = parser.getAttributeValue(null, "text");
                                // The text attribute is preferred; title is used only when text is
                                // missing or empty.
                                if (title == null || title.length() == 0) {
                                    title = parser.getAttributeValue(null, "title");
                                }

                                String xmlUrl = parser.getAttributeValue(null, "xmlUrl");
                                // An outline with both a title and an xmlUrl becomes a feed at any
                                // depth and is tagged with the current category, which is null at
                                // the top level. An outline with an xmlUrl but no title is
                                // dropped.
                                if (title != null && xmlUrl != null) {
                                    result.add(new String[] { xmlUrl, title,
                                            nextCategory });
                                }

                                // Example: in <outline text="News"><outline text="A"
                                // xmlUrl="u"/></outline> the outer outline has depth 1 and no URL,
                                // so nextCategory becomes "News". The inner one then yields {u, A,
                                // News}.
                                if (xmlUrl == null && depth == 1) {
                                    // a top-level outline without a feed URL is a category
                                    nextCategory = title;
                                }
                            }
                            break;
                        }
                        case XmlPullParser.END_TAG: {
                            if ("outline".equals(parser.getName())) {
                                --depth;
                                // Closing a top-level outline clears the category, so a feed
                                // outline that follows at the top level gets a null category.
                                if (depth == 0) {
                                    // out of a category
                                    nextCategory = null;
                                }
                            }

                            break;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("MainApp",
                            "Error during OPML import from " + path, ex);
                    // An error on any single event throws away every entry parsed so far.
                    return null;
                }
            }

            return result;
        } catch (Exception e) {
            Log.e("MainApp", "Error during OPML import from " + path, e);
            return null;
        } finally {
            // The finally block runs on every exit, including the early return for a null path,
            // when is is still null.
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("MainApp", "parseOpml: error closing input stream",
                            e);
                }
        }
    }

    /**
     * Joins the feed ids into an SQL IN clause. Ids 3 and 5 give "feedId IN (3, 5)", and an empty
     * list gives "feedId IN ()".
     */
    public static String buildFeedIdClause(List<FeedInfo> feeds) {
        StringBuilder b = new StringBuilder();
        b.append("feedId IN (");
        int left = feeds.size();
        for (FeedInfo fi : feeds) {
            b.append(fi.id);
            --left;
            if (left > 0) {
                b.append(", ");
            }
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Sets expanded on every given category whose id is stored in catstate.dat and returns the
     * saved list size. Categories not in the file keep their current expanded value; they are not
     * reset to false. The method returns null when the file is missing, cannot be read, or ends
     * before the height.
     */
    public static Size loadCategoryStates(List<CategoryInfo> cats, Context ctx) {
        Size listSize = null;
        try {
            try (ObjectInputStream in = new ObjectInputStream(
                    ctx.openFileInput("catstate.dat"))) {

                Set<Long> expanded = new HashSet<Long>();

                try {
                    // The read order must mirror saveCategoryStates: width int, height int, then
                    // one long per expanded category. If the file ends before the height,
                    // listSize stays null.
                    int width = in.readInt();
                    int height = in.readInt();
                    listSize = new Size(width, height);

                    while (true) {
                        // No count of ids is stored, so reading stops only at the EOFException
                        // thrown at the end of the file.
                        expanded.add(in.readLong());
                    }
                } catch (EOFException ex) {
                    // this is expected
                }

                for (CategoryInfo c : cats) {
                    if (expanded.contains(c.id)) {
                        c.expanded = true;
                    }
                }

                return listSize;
            }
        } catch (Exception ex) {
            // This also covers a missing file, for example before anything has been saved. If the
            // failure comes after both size values were read, the size is still returned but no
            // expanded flags are applied.
            Log.e("MainApp", "Error reading category states");
        }
        return listSize;
    }

    /**
     * Keeps the max newest articles of one feed by pubDate and deletes the rest, returning the
     * number of rows deleted. The inner SELECT picks the rows to keep, and the outer feedId
     * condition limits the delete to this feed. For example, with max 50 and 60 articles the 10
     * oldest are deleted. A max of -1, the default from getMaxMessages, gives a negative LIMIT,
     * which SQLite treats as no limit, so nothing is deleted.
     */
    public static int trimArticles(Context ctx, long feedId, int max) {
        ContentResolver resolver = ctx.getContentResolver();
        return resolver.delete(Provider.articlesUri,
                "_id NOT IN (SELECT _id FROM articles WHERE feedId=" + feedId + " ORDER BY pubDate DESC LIMIT " + max + ") "
                        + "AND feedId=?", new String[] { feedId + "" });
    }

    /**
     * Overwrites catstate.dat with the width, the height, and then one long for each expanded
     * category, in the order loadCategoryStates reads them. Any failure is only logged.
     */
    public static void saveCategoryStates(List<CategoryInfo> cats, Size listSize, Context ctx) {
        try {
            try (FileOutputStream f_out = ctx.openFileOutput("catstate.dat",
                    Context.MODE_PRIVATE)) {
                try (ObjectOutputStream out = new ObjectOutputStream(f_out)) {
                    // listSize must not be null. Otherwise the exception is only logged and the
                    // file, already truncated by openFileOutput, keeps no size and no ids.
                    out.writeInt(listSize.width);
                    out.writeInt(listSize.height);
                    for (CategoryInfo c : cats) {
                        if (c.expanded) {
                            out.writeLong(c.id);
                        }
                    }

                    out.flush();
                }
            }
        } catch (Exception ex) {
            Log.e("MainApp", "Error saving category states");
        }
    }

    /**
     * Writes the title, url and categoryId of fi onto the row with fi.id. The other columns of
     * that row keep their values.
     */
    public static void updateFeedRecord(FeedInfo fi, Context ctx) {
        Uri uri = ContentUris.withAppendedId(Provider.feedsUri, fi.id);

        ContentValues v = new ContentValues();
        v.put("title", fi.title);
        v.put("url", fi.url);
        v.put("categoryId", fi.categoryId);

        ctx.getContentResolver().update(uri, v, null, null);
    }

    /**
     * Builds a four-line report from localized labels, in the order updated, failed, time, new
     * articles. It stores the report together with the finish time, and the time line shows the
     * time elapsed from startTime to now.
     */
    public static void saveUpdateReport(Context ctx,
                                        long startTime,
                                        int newCount,
                                        int updatedCount,
                                        int failedCount) {
        long endTime = System.currentTimeMillis();
        String duration = DurationFormatter.format(endTime - startTime);

        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getString(R.string.update_updated)).append(": ").append(updatedCount).append("\n");
        sb.append(ctx.getString(R.string.update_failed)).append(": ").append(failedCount).append("\n");
        sb.append(ctx.getString(R.string.update_time)).append(": ").append(duration).append("\n");
        sb.append(ctx.getString(R.string.new_articles)).append(": ").append(newCount).append("\n");

        String report = sb.toString();

        saveUpdateStatus(ctx, endTime, report);
    }

    /**
     * Encodes each entry and joins the entries with commas, so an entry may itself contain a
     * comma. A null entry is stored as the text "null" because of the + "" concatenation. An empty
     * array is stored as "", which readUriList returns as a zero-length array.
     */
    public static void saveUriList(Context ctx, String pref, String[] uriList) {
        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor e = prefs.edit();

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < uriList.length; ++i) {
            b.append(Uri.encode(uriList[i] + ""));
            if (uriList.length > i + 1) {
                b.append(",");
            }
        }

        e.putString(pref, b.toString());

        e.apply();
    }

    public static void setLastSeenArticleId(Context ctx, long id) {
        getPrefs(ctx).edit().putLong("last_seen_article_id", id).apply();
    }

    public static void setLastUserPresentTime(Context ctx, Date date){
        getPrefs(ctx).edit().putLong("last_user_present_time", date.getTime()).apply();
    }

    /**
     * Both keys are written through one editor, so they are applied together.
     * getLastUpdateStatusReport and getLastUpdateTimestamp read them back.
     */
    public static void saveUpdateStatus(Context ctx, long endTime,
                                        String report) {
        getPrefs(ctx).edit()
                .putString("last_update_status_report", report)
                .putLong("last_update_timestamp", endTime)
                .apply();
    }



    /**
     * Replaces only the tag column of the category with catId.
     */
    public static void updateCategoryTag(Context ctx, long catId, String tag) {
        Uri uri = ContentUris.withAppendedId(Provider.categoriesUri, catId);

        ContentValues v = new ContentValues();
        v.put("tag", tag);

        ctx.getContentResolver().update(uri, v, null, null);
    }

    /**
     * Moves the last-seen marker to the newest article id, after which countNewArticles returns 0
     * until newer rows arrive. When there are no articles, 0 is stored.
     */
    public static void markLatestArticleSeen(Context ctx) {
        setLastSeenArticleId(ctx, getLatestArticleId(ctx));
    }

    /**
     * Inserts a feed keyed by url and returns true only in that case. For an existing URL it
     * updates the title and category when either differs, and returns false. Example: a stored row
     * with title "Blog" in category 2, saved again as "Blog" with category 3, gets only its
     * category changed, and the call returns false.
     */
    @SuppressLint("Range")
    public static boolean saveFeed(Context ctx, String title, String url,
                                   long categoryId) {
        final ContentResolver cr = ctx.getContentResolver();

        Cursor c = cr.query(Provider.feedsUri, new String[] { "_id", "title",
                        "categoryId" }, "url=?", new String[] { url }, null);

        try {
            if (c.moveToFirst()) {
                // record exists, but title could have changed or category could
                // have changed
                String dbTitle = c
                        .getString(c.getColumnIndex("title"));
                // The title counts as changed when exactly one side is null or when both are
                // non-null and differ. Two nulls count as unchanged.
                boolean changed = (title != null && dbTitle != null && !title
                        .equals(dbTitle)) || (title != null && dbTitle == null)
                        || (title == null && dbTitle != null);

                // The |= lets a different category alone trigger the update.
                changed |= c.getLong(c.getColumnIndex("categoryId")) != categoryId;

                if (changed) {
                    long id = c.getLong(c.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    if (title == null) {
                        values.putNull("title");
                    } else {
                        values.put("title", title);
                    }
                    values.put("categoryId", categoryId);
                    cr.update(ContentUris.withAppendedId(Provider.feedsUri, id),
                            values, null, null);
                }
                return false;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("title", title);
                cv.put("categoryId", categoryId);
                // New feeds start at position 0, both overall and within their category.
                cv.put("sortOrder", 0);
                cv.put("sortInCategory", 0);
                cr.insert(Provider.feedsUri, cv);
                return true;
            }
        } finally {
            c.close();
        }
    }

    public static void insertUncategorized(Context ctx) {
        ContentValues vs = new ContentValues();
        vs.put("title", ctx.getString(R.string.uncategorized));
        // The id is fixed so that feeds can point at UNCATEGORIZED_ID, the default category used
        // by importOpml and deleteCategory.
        vs.put("_id", CategoryInfo.UNCATEGORIZED_ID);
        vs.put("tag", "#777777"); // grey
        ctx.getContentResolver().insert(Provider.categoriesUri, vs);
    }

    /**
     * Deletes the category row first. Its feeds are then either deleted together with their
     * articles, or moved to UNCATEGORIZED_ID.
     */
    public static void deleteCategory(long catId, boolean removeFeeds,
                                      Context ctx) {
        final ContentResolver cr = ctx.getContentResolver();
        Uri uri = ContentUris.withAppendedId(Provider.categoriesUri, catId);

        cr.delete(uri, null, null);
        String[] ids = new String[] { catId + "" };
        if (removeFeeds) {
            List<FeedInfo> feeds = FeedStore.getFeedsInCategory(ctx, catId);
            for (FeedInfo fi : feeds) {
                // deleteFeed removes the feed's articles and its row and, when sync is on,
                // unsubscribes it. The bulk delete below then removes any feed rows still tied to
                // the category.
                deleteFeed(ctx, fi.url);
            }

            cr.delete(Provider.feedsUri, "categoryId=?", ids);
        } else {
            ContentValues v = new ContentValues();
            v.put("categoryId", CategoryInfo.UNCATEGORIZED_ID);

            // move the feeds that were under this category to uncategorized
            cr.update(Provider.feedsUri, v, "categoryId=?", ids);
        }
    }

    /**
     * The feed id is looked up first because articles are matched by feedId while the feed row is
     * matched by url. If no row has this url, the article delete is skipped, but the feed delete
     * and the unsubscribe still run.
     */
    public static void deleteFeed(Context ctx, String url) {
        final ContentResolver cr = ctx.getContentResolver();

        FeedInfo fi = getFeedByUrl(ctx, url);
        if (fi != null) {
            cr.delete(Provider.articlesUri, "feedId=?",
                    new String[] { fi.id + "" });
        }

        cr.delete(Provider.feedsUri, "url=?", new String[] { url });

        if (Settings.isFeedlySync(ctx)) {
            FeedlyService.unsubscribe(ctx, url);
        }
    }

    /**
     * Removes all the data associated with this feed except for articles
     */
    public static void removeFeedData(Context ctx, String feedUrl) {
        // intern returns one shared String instance for equal text, so every caller passing the
        // same URL locks the same object and these three removals for one feed run as a block.
        synchronized (feedUrl.intern()) {
            FeedMeta.deleteMeta(ctx, feedUrl);
            FaviconCache.deleteIcon(ctx, feedUrl);
            ImageCache.deleteFeedCache(feedUrl);
        }
    }

    /**
     * Writes OPML 1.0 to the public Documents folder on KitKat and later, otherwise to the
     * external storage root, using a file name from resources. Each category becomes a top-level
     * outline with its feeds nested inside, the single level that parseOpml reads back as
     * categories. The File is returned even when writing failed.
     */
    public static File exportOpml(List<CategoryInfo> cats, Context ctx) {
        String exportFileName = ctx.getString(R.string.opml_file_name);

        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), exportFileName);
        } else {
            file = new File(Environment.getExternalStorageDirectory(), exportFileName);
        }

        XmlSerializer xs;
        // The writer is closed also when writing fails.
        try (final BufferedWriter bw = new BufferedWriter(
                    new FileWriter(file))) {
            xs = Xml.newSerializer();

            xs.setOutput(bw);

            xs.startDocument("utf-8", null);
            xs.startTag(null, "opml").attribute(null, "version", "1.0");
            xs.startTag(null, "head").startTag(null, "title")
                    .text("ValreBex Subscriptions").endTag(null, "title")
                    .endTag(null, "head");
            xs.startTag(null, "body");

            for (CategoryInfo ci : cats) {
                // category
                xs.startTag(null, "outline").attribute(null, "text", ci.name)
                        .attribute(null, "title", ci.name);

                // feeds
                for (FeedInfo fi : ci.feeds) {
                    xs.startTag(null, "outline").attribute(null, "text", fi.title).attribute(null, "title", fi.title)
                            .attribute(null, "xmlUrl", fi.url)
                            .endTag(null, "outline");
                }

                xs.endTag(null, "outline");
            }

            xs.endTag(null, "body").endTag(null, "opml");
            xs.flush();
            bw.flush();
            // Closing here and again in try-with-resources is harmless, since closing a
            // BufferedWriter a second time has no effect.
            bw.close();
        } catch (Exception e) {
            Log.e("MainApp", "exportOpml: export failed with error", e);
        }

        return file;
    }

    /**
     * When sort is true the result is a TreeMap, which iterates in ascending id order. The
     * sortOrder, title order of the query therefore does not carry into the map's iteration order.
     */
    public static Map<Long, CategoryInfo> getCategoriesById(Context ctx, boolean sort) {

        final Map<Long, CategoryInfo> categories = (sort) ? new TreeMap<>() : new HashMap<>();

        String[] projection = new String[] { "_id", "title", "tag" };
        String sortBy = (sort) ? "sortOrder, title" : null;

        Cursor c = ctx.getContentResolver().query(Provider.categoriesUri, projection, null, null, sortBy);

        try {
            int aId = c.getColumnIndex("_id");
            int aTitle = c.getColumnIndex("title");
            int aTag = c.getColumnIndex("tag");


            if (c.moveToFirst()) {
                do {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = c.getLong(aId);
                    ci.name = c.getString(aTitle);
                    ci.tag = c.getString(aTag);
                    categories.put(ci.id, ci);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return categories;
    }

    public static ArrayList<Long> getCategoryIds(Context ctx, boolean sort) {
        String[] projection = new String[] { "_id"};
        // When sort is true the ids come back in sortOrder then title order; otherwise they come
        // in whatever order the provider returns.
        String sortBy = (sort) ? "sortOrder, title" : null;
        ArrayList<Long> result = new ArrayList<Long>();
        Cursor c = ctx.getContentResolver().query(Provider.categoriesUri, projection, null, null, sortBy);
        try {
            int aId = c.getColumnIndex("_id");
            if (c.moveToFirst()) {
                do {
                    result.add(c.getLong(aId));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * sortBy is passed through as the ORDER BY value; null leaves the order to the provider.
     */
    public static ArrayList<CategoryInfo> getCategories(Context ctx,
                                                        String sortBy) {
        String[] projection = new String[] { "_id", "title", "tag" };
        ArrayList<CategoryInfo> result = new ArrayList<CategoryInfo>();

        Cursor c = ctx.getContentResolver().query(Provider.categoriesUri,
                projection, null, null, sortBy);

        try {
            int aId = c.getColumnIndex("_id");
            int aTitle = c.getColumnIndex("title");
            int aTag = c.getColumnIndex("tag");

            if (c.moveToFirst()) {
                do {
                    CategoryInfo ci = new CategoryInfo();
                    ci.id = c.getLong(aId);
                    ci.name = c.getString(aTitle);
                    ci.tag = c.getString(aTag);

                    result.add(ci);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns null when no category has this id.
     */
    @SuppressLint("Range")
    public static String getCategoryTitle(Context ctx, long catId) {
        String[] projection = new String[] { "title"};
        Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(Provider.categoriesUri, catId), projection,
                null, null, null);

        try {
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndex("title"));
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Each resource entry is read as "tag,name", split on commas. An entry with no comma makes
     * rec[1] throw, and in a name containing commas only the text before the next comma is kept.
     */
    public static CategoryInfo[] getCannedCategories(Context ctx) {
        String[] entries = ctx.getResources().getStringArray(R.array.cannedCategories);

        CategoryInfo[] categories = new CategoryInfo[entries.length];
        int i = 0;

        for (String entry : entries) {
            String[] rec = entry.split(",");
            categories[i] = new CategoryInfo();
            categories[i].name = rec[1];
            categories[i].tag = rec[0];
            i++;
        }

        return categories;
    }

    public static String[] getCannedFeedCategories(Context ctx) {
        return ctx.getResources().getStringArray(R.array.cannedFeedCategories);
    }

    public static String[] getCannedFeedNames(Context ctx) {
        return ctx.getResources().getStringArray(R.array.cannedFeedNames);
    }

    public static String[] getCannedFeedUrls(Context ctx) {
        return ctx.getResources().getStringArray(R.array.cannedFeedUrls);
    }

    /**
     * Returns the first row with this url, or null if there is none.
     */
    public static FeedInfo getFeedByUrl(Context ctx, String url) {
        final ContentResolver cr = ctx.getContentResolver();

        String[] projection = new String[] { "_id", "url", "title",
                "categoryId" };

        Cursor c = cr.query(Provider.feedsUri, projection, "url=?",
                new String[] { url }, null);

        try {
            FeedInfo fi = null;

            int aId = c.getColumnIndex("_id");
            int aUrl = c.getColumnIndex("url");
            int aTitle = c.getColumnIndex("title");
            int aCategoryId = c.getColumnIndex("categoryId");

            if (c.moveToFirst()) {
                fi = new FeedInfo();

                fi.id = c.getLong(aId);
                fi.categoryId = c.getLong(aCategoryId);
                fi.title = c.getString(aTitle);
                fi.url = c.getString(aUrl);
            }

            return fi;
        } finally {
            c.close();
        }
    }

    /**
     * Returns null if the list was never saved, and an empty array if it was saved as empty.
     */
    public static synchronized String[] getFeedTitles(Context ctx) {
        return readUriList("feedTitles", ctx);
    }

    /**
     * Collecting into a set collapses any duplicate URLs.
     */
    public static HashSet<String> getFeedUrls(Context ctx) {
        final HashSet<String> urls = new HashSet<String>();
        final ContentResolver cr = ctx.getContentResolver();

        String[] projection = new String[] { "url" };

        Cursor c = cr.query(Provider.feedsUri, projection, null, null, null);
        try {
            int aUrl = c.getColumnIndex("url");

            if (c.moveToFirst()) {
                do {
                    String url = c.getString(aUrl);
                    urls.add(url);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return urls;
    }

    public static synchronized String[] getStoredFeedUrls(Context ctx) {
        return readUriList("feedUrls", ctx);
    }

    public static ArrayList<FeedInfo> getFeedsInCategory(Context ctx,
                                                         long categoryId) {
        final ArrayList<FeedInfo> feeds = new ArrayList<FeedInfo>();
        final ContentResolver cr = ctx.getContentResolver();

        String[] projection = new String[] { "_id", "url", "title",
                "categoryId" };

        Cursor c = cr.query(Provider.feedsUri, projection, "categoryId=?",
                new String[] { categoryId + "" }, null);

        try {
            int aId = c.getColumnIndex("_id");
            int aUrl = c.getColumnIndex("url");
            int aTitle = c.getColumnIndex("title");
            int aCategoryId = c.getColumnIndex("categoryId");

            if (c.moveToFirst()) {
                do {
                    FeedInfo fi = new FeedInfo();

                    fi.id = c.getLong(aId);
                    fi.categoryId = c.getLong(aCategoryId);
                    fi.title = c.getString(aTitle);
                    fi.url = c.getString(aUrl);

                    feeds.add(fi);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return feeds;
    }

    public static ArrayList<FeedInfo> getFeeds(Context ctx, String sortBy) {
        return queryFeeds(ctx, sortBy, null);
    }

    /**
     * categoryId is given as a string and bound to the query; null returns the feeds of every
     * category.
     */
    public static ArrayList<FeedInfo> queryFeeds(Context ctx, String sortBy, String categoryId) {
        final ArrayList<FeedInfo> feeds = new ArrayList<FeedInfo>();
        final ContentResolver cr = ctx.getContentResolver();

        String[] projection = new String[] { "_id", "url", "title",
                "categoryId" };

        String where = null;
        String[] args = null;
        if(categoryId != null){
            where = "categoryId=?";
            args = new String[]{categoryId};
        }

        Cursor c = cr.query(Provider.feedsUri, projection, where, args, sortBy);
        try {
            int aId = c.getColumnIndex("_id");
            int aUrl = c.getColumnIndex("url");
            int aTitle = c.getColumnIndex("title");
            int aCategoryId = c.getColumnIndex("categoryId");

            if (c.moveToFirst()) {
                do {
                    FeedInfo fi = new FeedInfo();

                    fi.id = c.getLong(aId);
                    fi.categoryId = c.getLong(aCategoryId);
                    fi.title = c.getString(aTitle);
                    fi.url = c.getString(aUrl);

                    feeds.add(fi);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return feeds;
    }

    /**
     * The empty selection applies no filter. LIMIT 1 is appended through the sort argument, so
     * only the highest _id is returned, or 0 when there are no articles.
     */
    public static long getLatestArticleId(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr
                .query(Provider.articlesUri, new String[] { "_id" }, "",
                        new String[] {}, "_id DESC LIMIT 1");

        try {
            if (c.moveToFirst()) {
                return c.getLong(c.getColumnIndex("_id"));
            }
        } finally {
            c.close();
        }

        return 0;
    }

    public static long getLastSeenArticleId(Context ctx) {
        // The default of 0 means that before the first mark every article counts as new.
        return getPrefs(ctx).getLong("last_seen_article_id", 0);
    }

    public static String getLastUpdateStatusReport(Context ctx) {
        // null until the first call to saveUpdateStatus.
        return getPrefs(ctx).getString("last_update_status_report", null);
    }

    public static long getLastUpdateTimestamp(Context ctx) {
        // 0 until the first call to saveUpdateStatus.
        return getPrefs(ctx).getLong("last_update_timestamp", 0);
    }

}
