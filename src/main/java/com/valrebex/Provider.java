/*
 * Content provider over one SQLite database with five tables: feeds, categories, media, articles
 * and starred. Every query, insert, update and delete turns its URI into a UriQuery. A one-segment
 * URI names a whitelisted table, and a two-segment URI also selects a single row by _id. Writes
 * that change rows notify observers unless the URI's notify parameter is set to something other
 * than "true". DatabaseHelper creates schema version 12, seeds the default feeds, and upgrades
 * older schemas in steps.
 */
package com.valrebex;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import app.feeds.FeedStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Provider extends ContentProvider {
	/**
	 * The first path segment of each URI is the table name that UriQuery checks. Appending an id,
	 * as in /feeds/5, targets one row.
	 */
	public static final Uri feedsUri = Uri.parse("content://com.valrebex.content/feeds");
	public static final Uri categoriesUri = Uri.parse("content://com.valrebex.content/categories");
	public static final Uri starredUri = Uri.parse("content://com.valrebex.content/starred");
	public static final Uri mediaUri = Uri.parse("content://com.valrebex.content/media");
	public static final Uri articlesUri = Uri.parse("content://com.valrebex.content/articles");
	private SQLiteOpenHelper dbHelper;

	/**
	 * When true, seedDefaultFeeds returns without inserting anything.
	 */
	static boolean databaseSeeded = false;

	private void maybeNotifyChange(Uri uri) {
		// An absent parameter or "true" sends the notification. Any other value, such as
		// notify=false, suppresses it, so batch writers can avoid repeated observer refreshes.
		String notify = uri.getQueryParameter("notify");
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted = 0;
		UriQuery q = new UriQuery(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All rows go in one transaction, so they are committed together, and observers are
		// notified once rather than once per row.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				// insert returns -1 for a row that fails, so numInserted counts only rows that
				// went in.
				if (db.insert(q.table, null, v) >= 0) numInserted++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (numInserted > 0) maybeNotifyChange(uri);
		return numInserted;
	}

	@Override
	public int delete(Uri uri, String where, String[] params) {
		UriQuery q = new UriQuery(uri, where, params);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.delete(q.table, q.selection, q.selectionArgs);
		if (count > 0) maybeNotifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// An id URI gives the item type. For example, /feeds/5 gives
		// vnd.android.cursor.item/com.valrebex.feeds.
		UriQuery q = new UriQuery(uri, null, null);
		// The dir/item choice depends only on whether UriQuery built an _id selection, which
		// happens only for two-segment URIs.
		return TextUtils.isEmpty(q.selection) ? "vnd.android.cursor.dir/com.valrebex."
				+ q.table
				: "vnd.android.cursor.item/com.valrebex." + q.table;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		UriQuery q = new UriQuery(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = db.insert(q.table, null, initialValues);
		// A failed insert returns -1, and this yields null rather than a URI.
		if (rowId <= 0) return null;
		Uri result = ContentUris.withAppendedId(uri, rowId);
		// Observers are notified on the new row's URI, for example /feeds/7, rather than on the
		// table URI.
		maybeNotifyChange(result);
		return result;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return dbHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] selectionArgs, String orderBy) {
		// ContentProvider.query has no group-by argument, so callers pass it as a URI query
		// parameter.
		String groupBy = uri.getQueryParameter("groupBy");
		UriQuery q = new UriQuery(uri, where, selectionArgs);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(q.table);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor res = qb.query(db, projection, q.selection, q.selectionArgs,
				groupBy, null, orderBy);
		// Cursors register on the request URI, so later notifyChange calls on it let observers
		// reload.
		res.setNotificationUri(getContext().getContentResolver(), uri);
		return res;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
					  String[] selectionArgs) {
		UriQuery q = new UriQuery(uri, where, selectionArgs);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.update(q.table, values, q.selection, q.selectionArgs);
		if (count > 0) maybeNotifyChange(uri);
		return count;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private final Context context;

		DatabaseHelper(Context context) {
			// The file name and schema version 12 decide whether onCreate or onUpgrade runs when
			// the database is first opened.
			super(context, "valrebex.db", null, 12);
			this.context = context;
		}

		private void createArticlesTable(SQLiteDatabase db) {
			// With ON CONFLICT IGNORE, a duplicate guid makes the insert skip that row rather than
			// raise an error.
			db.execSQL("CREATE TABLE articles ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "feedId INTEGER,"
					+ "title TEXT,"
					+ "author TEXT,"
					+ "link TEXT,"
					+ "linkRelated TEXT,"
					+ "content TEXT,"
					+ "commentsRss TEXT,"
					+ "pubDate DATE,"
					+ "isRead INTEGER NOT NULL DEFAULT 0,"
					+ "isVisibleTillExit INTEGER NOT NULL DEFAULT 0,"
					+ "isStarred INTEGER NOT NULL DEFAULT 0,"
					+ "guid TEXT UNIQUE ON CONFLICT IGNORE,"
					+ "categories TEXT,"
					+ "feedlyId TEXT,"
					+ "enclosureLength INTEGER,"
					+ "enclosureType TEXT,"
					+ "enclosureUrl TEXT"
					+ ");");
		}

		/**
		 * The uncategorized row gets a fixed id, the literal colour tag and sortOrder 0, so it
		 * sorts before categories that use the default of 1.
		 */
		private void insertUncategorized(SQLiteDatabase db) {
			ContentValues v = new ContentValues();
			v.put("_id", CategoryInfo.UNCATEGORIZED_ID);
			v.put("title", context.getString(R.string.uncategorized));
			v.put("tag", "#777777");
			v.put("sortOrder", 0);
			db.insert("categories", null, v);
		}

		private void createStarredTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE starred ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "title TEXT,"
					+ "content TEXT,"
					+ "feedId INTEGER,"
					+ "feedlyId TEXT,"
					+ "pubDate DATE,"
					+ "guid TEXT UNIQUE ON CONFLICT IGNORE,"
					+ "url TEXT,"
					+ "feedUrl TEXT,"
					+ "author TEXT,"
					+ "commentsRss TEXT,"
					+ "enclosureUrl TEXT,"
					+ "enclosureLength INTEGER,"
					+ "enclosureType TEXT,"
					+ "syncStatus INTEGER NOT NULL DEFAULT 0);");
		}

		/**
		 * Uses the stored feed lists only if both titles and URLs exist. Otherwise it uses canned
		 * names, URLs and categories, inserting each canned category and mapping its name to the
		 * new row id. Arrays are indexed together, so each must be at least as long as feedUrls.
		 */
		private void seedDefaultFeeds(SQLiteDatabase db) {
			if (databaseSeeded) return;

			String[] feedTitles = FeedStore.getFeedTitles(context);
			String[] feedUrls = FeedStore.getStoredFeedUrls(context);
			String[] categories = null;

			HashMap<String, Long> categoryMap = new HashMap<>();

			// use canned data if stored data is not found
			if (feedTitles == null || feedUrls == null) {
				feedTitles = FeedStore.getCannedFeedNames(context);
				feedUrls = FeedStore.getCannedFeedUrls(context);
				categories = FeedStore.getCannedFeedCategories(context);

				for (CategoryInfo info : FeedStore.getCannedCategories(context)) {
					ContentValues v = new ContentValues();
					v.put("title", info.name);
					v.put("tag", info.tag);
					long id = db.insert("categories", null, v);
					categoryMap.put(info.name, id);
				}
			}

			ContentValues v = new ContentValues();
			int i, order;
			for (i = 0; i < feedUrls.length; i++) {
				// One ContentValues is reused, so it is cleared to stop a previous feed's
				// categoryId leaking into the next row.
				v.clear();
				v.put("title", feedTitles[i]);
				v.put("url", feedUrls[i]);
				// Positions start at 1, so the first feed gets sortOrder 1 and sortInCategory 1.
				order = i + 1;
				v.put("sortOrder", order);
				v.put("sortInCategory", order);
				if (categories != null) {
					String category = categories[i];
					v.put("categoryId", categoryMap.get(category));
				}
				db.insert("feeds", null, v);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("ValreBex", "creating new database");
			// Feeds without a category get categoryId -1 by default.
			db.execSQL("CREATE TABLE feeds ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "title TEXT,"
					+ "url TEXT,"
					+ "categoryId INTEGER NOT NULL DEFAULT -1,"
					+ "sortOrder INTEGER NOT NULL DEFAULT 1,"
					+ "sortInCategory INTEGER NOT NULL DEFAULT 1"
					+ ");");

			db.execSQL("CREATE TABLE categories ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "title TEXT,"
					+ "tag TEXT,"
					+ "sortOrder INTEGER NOT NULL DEFAULT 1, "
					+ "feedlyId TEXT"
					+ ");");

			db.execSQL("CREATE TABLE media ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "title TEXT,"
					+ "url TEXT,"
					+ "path TEXT,"
					+ "feedId INTEGER,"
					+ "pubDate DATE,"
					+ "isDeleted TEXT"
					+ ");");

			// The categories table exists by this point, so the uncategorized row and seeded
			// categories can be inserted before the feeds that refer to them.
			insertUncategorized(db);
			createArticlesTable(db);
			createStarredTable(db);
			seedDefaultFeeds(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step applies the changes made after oldVersion, and the steps add up. For
			// example, oldVersion 9 runs the <10, <11 and <12 steps in that order.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE categories ADD COLUMN tag TEXT;");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE starred ADD COLUMN guid TEXT;");
				db.execSQL("ALTER TABLE starred ADD COLUMN feedUrl TEXT;");
				db.execSQL("ALTER TABLE starred ADD COLUMN enclosureUrl TEXT;");
				db.execSQL("ALTER TABLE starred ADD COLUMN enclosureLength NUMBER;");
				db.execSQL("ALTER TABLE starred ADD COLUMN enclosureType TEXT;");
			}

			if (oldVersion < 4) {
				db.execSQL("ALTER TABLE feeds ADD COLUMN sortOrder INTEGER;");
				db.execSQL("ALTER TABLE feeds ADD COLUMN "
						+ "sortInCategory INTEGER;");
				db.execSQL("ALTER TABLE categories ADD COLUMN "
						+ "sortOrder INTEGER;");
			}

			if (oldVersion < 5) {
				// the recreated tables already have the columns added by later versions
				String legacyTable = "starred_legacy";
				// The old rows are copied only into columns that the recreated starred table
				// shares with them. The legacy table is dropped afterwards.
				db.execSQL("ALTER TABLE starred RENAME TO " + legacyTable + ";");
				createStarredTable(db);
				db.execSQL("INSERT INTO starred(" +
						"content"
						+ ",enclosureLength"
						+ ",enclosureType"
						+ ",enclosureUrl"
						+ ",feedId"
						+ ",feedUrl"
						+ ",guid"
						+ ",pubDate"
						+ ",title"
						+ ",url"
						+ ") SELECT "
						+ "content"
						+ ",enclosureLength"
						+ ",enclosureType"
						+ ",enclosureUrl"
						+ ",feedId"
						+ ",feedUrl"
						+ ",guid"
						+ ",pubDate"
						+ ",title"
						+ ",url"
						+ " FROM " + legacyTable + ";"
				);
				db.execSQL("DROP TABLE " + legacyTable);
				createArticlesTable(db);

				db.execSQL("ALTER TABLE categories ADD COLUMN "+
						"feedlyId TEXT;");
				// Returning here skips the later steps. For example, oldVersion 3 runs the <4 and
				// <5 steps and stops, because the recreated starred and articles tables already
				// have every later column.
				return;
			}

			// Only schemas from 5 to 8 reach this step with an articles table that lacks the
			// enclosure columns. Older schemas returned above.
			if (oldVersion >= 5 && oldVersion < 9) {
				db.execSQL("ALTER TABLE articles ADD COLUMN enclosureLength INTEGER;");
				db.execSQL("ALTER TABLE articles ADD COLUMN enclosureType TEXT;");
				db.execSQL("ALTER TABLE articles ADD COLUMN enclosureUrl TEXT;");
			}

			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE starred ADD COLUMN author TEXT;");
				db.execSQL("ALTER TABLE starred ADD COLUMN commentsRss TEXT;");
			}

			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE starred ADD COLUMN feedlyId TEXT;");
			}

			if (oldVersion < 12) {
				db.execSQL("ALTER TABLE starred ADD COLUMN syncStatus" +
						" INTEGER NOT NULL DEFAULT 0;");
			}
		}
	}

	static class UriQuery {
		public final String table;
		public final String selection;
		public final String[] selectionArgs;

		/**
		 * Table names go straight into SQL, so only these five names are accepted. Any other first
		 * segment throws IllegalArgumentException.
		 */
		private static final Set<String> TABLES = new HashSet<>(Arrays.asList(
				"feeds", "categories", "media", "articles", "starred"));

		private static String tableOf(Uri uri) {
			String table = uri.getPathSegments().get(0);
			if (!TABLES.contains(table)) throw new IllegalArgumentException(
					"Invalid URI: " + uri);
			return table;
		}

		/**
		 * Used by insert and bulkInsert, which need a plain table URI. Any other number of
		 * segments throws.
		 */
		UriQuery(Uri uri) {
			if (uri.getPathSegments().size() != 1) throw new IllegalArgumentException(
					"Invalid URI: " + uri);
			this.table = tableOf(uri);
			this.selection = null;
			this.selectionArgs = null;
		}

		UriQuery(Uri uri, String selection, String[] selectionArgs) {
			if (uri.getPathSegments().size() == 1) {
				this.table = tableOf(uri);
				this.selection = selection;
				this.selectionArgs = selectionArgs;
			} else if (uri.getPathSegments().size() == 2) {
				// A row URI cannot be combined with a caller's WHERE clause. /feeds/5 becomes
				// table feeds with selection _id=5, and a non-numeric id segment makes
				// ContentUris.parseId throw.
				if (!TextUtils.isEmpty(selection)) throw new UnsupportedOperationException(
						"WHERE clause not supported: " + uri);
				this.table = tableOf(uri);
				this.selection = BaseColumns._ID + '=' + ContentUris.parseId(uri);
				this.selectionArgs = null;
			} else {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
		}
	}
}
