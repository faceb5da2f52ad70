/*
 * Works against the database behind Provider, both through the content resolver and through
 * FeedStore and FeedItemStore. Provider.databaseSeeded decides what first access creates: false
 * seeds the canned categories and feeds, while true leaves only Uncategorized, so most tests set
 * it to true to start with no feeds. The flag is static, so the After method puts it back for the
 * next test. Articles are inserted directly as rows and read back through their row URIs to check
 * single columns.
 */
package com.valrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import app.feeds.FeedStore;
import feed.store.FeedItemStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The database behind Provider: creation and seeding, FeedStore's and FeedItemStore's calls,
 * the feed password kept by FeedMeta, and the provider's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    @After
    public void resetSeedFlag() {
        Provider.databaseSeeded = false;
    }

    @Test
    public void firstAccessCreatesTablesAndSeedsCannedCategoriesAndFeeds() {
        // Set to false so that the first query here runs the seeding.
        Provider.databaseSeeded = false;
        Map<Long, CategoryInfo> cats = FeedStore.getCategoriesById(ctx, false);
        List<String> names = new ArrayList<>();
        for (CategoryInfo c : cats.values()) names.add(c.name);
        // One more than the canned list, because Uncategorized is created in addition to the
        // canned categories.
        assertEquals(1 + FeedStore.getCannedCategories(ctx).length, cats.size());
        assertTrue(names.contains(ctx.getString(R.string.uncategorized)));

        String[] urls = FeedStore.getCannedFeedUrls(ctx);
        String[] feedCats = FeedStore.getCannedFeedCategories(ctx);
        List<FeedInfo> feeds = FeedStore.getFeeds(ctx, "sortOrder");
        assertEquals(urls.length, feeds.size());
        // The canned arrays are parallel: index i gives a feed's URL, name and category name, and
        // ordering by sortOrder follows that index.
        for (int i = 0; i < urls.length; i++) {
            assertEquals(urls[i], feeds.get(i).url);
            assertEquals(FeedStore.getCannedFeedNames(ctx)[i], feeds.get(i).title);
            assertEquals(feedCats[i], cats.get(feeds.get(i).categoryId).name);
        }
    }

    @Test
    public void seededFlagLeavesOnlyUncategorized() {
        Provider.databaseSeeded = true;
        List<CategoryInfo> cats = FeedStore.getCategories(ctx, null);
        assertEquals(1, cats.size());
        assertTrue(cats.get(0).isUncategorized());
        assertEquals(ctx.getString(R.string.uncategorized), cats.get(0).name);
        assertTrue(FeedStore.getFeeds(ctx, null).isEmpty());
    }

    @Test
    public void feedAndCategoryCallsGoThroughProvider() {
        Provider.databaseSeeded = true;
        // For a title that already exists, `ensureCategory` returns the existing id instead of
        // adding a second row.
        long cat = FeedStore.ensureCategory(ctx, "Blogs", null);
        assertEquals(cat, FeedStore.ensureCategory(ctx, "Blogs", null));
        assertEquals("Blogs", FeedStore.getCategoryTitle(ctx, cat));

        // `saveFeed` returns true only when it adds a feed. For a URL already present it returns
        // false but still updates the title, as the lookup below shows.
        assertTrue(FeedStore.saveFeed(ctx, "One", "http://a.test/1", cat));
        assertFalse(FeedStore.saveFeed(ctx, "One renamed", "http://a.test/1", cat));
        assertTrue(FeedStore.saveFeed(ctx, "Two", "http://a.test/2", -1L));
        FeedInfo one = FeedStore.getFeedByUrl(ctx, "http://a.test/1");
        assertEquals("One renamed", one.title);
        assertEquals(1, FeedStore.getFeedsInCategory(ctx, cat).size());

        // `updateFeedRecord` writes by the record's id, so changing url renames the row instead of
        // adding one. The old URL then no longer resolves, and Uncategorized (-1) holds One and
        // Two.
        one.url = "http://a.test/one";
        one.categoryId = -1L;
        FeedStore.updateFeedRecord(one, ctx);
        assertNull(FeedStore.getFeedByUrl(ctx, "http://a.test/1"));
        assertEquals(2, FeedStore.getFeedsInCategory(ctx, -1L).size());

        FeedStore.updateCategoryTag(ctx, cat, "#123456");
        assertEquals("#123456", FeedStore.getCategoriesById(ctx, true).get(cat).tag);
        FeedStore.saveFeed(ctx, "Three", "http://a.test/3", cat);
        // Deleting with false keeps the category's feeds and moves them to Uncategorized, giving 3
        // there: One, Two and Three.
        FeedStore.deleteCategory(cat, false, ctx);
        assertNull(FeedStore.getCategoryTitle(ctx, cat));
        assertEquals(3, FeedStore.getFeedsInCategory(ctx, -1L).size());

        FeedStore.deleteFeed(ctx, "http://a.test/2");
        // Of those three feeds, deleting Two leaves 2.
        assertEquals(2, FeedStore.getFeedUrls(ctx).size());
    }

    @Test
    public void articlesAreMarkedReadUnreadStarredAndUnstarred() {
        Provider.databaseSeeded = true;
        FeedStore.saveFeed(ctx, "Feed", "http://a.test/f", -1L);
        FeedInfo fi = FeedStore.getFeedByUrl(ctx, "http://a.test/f");
        long a = article(fi.id, "g1", 1000);
        long b = article(fi.id, "g2", 2000);
        FeedItemStore store = new FeedItemStore(ctx);
        // Both new articles start unread, so the unread count keyed by the feed's id is 2.
        assertEquals(Integer.valueOf(2), FeedStore.getUnreadCounts(ctx).get(fi.id));

        // `markRead` returns the number of rows it changed: 1 the first time, then 0 because the
        // article is already read.
        assertEquals(1, store.markRead(a));
        assertEquals(0, store.markRead(a));
        assertEquals(Integer.valueOf(1), FeedStore.getUnreadCounts(ctx).get(fi.id));
        store.markUnread(a);
        assertEquals(0, intColumn(a, "isRead"));
        // The varargs form marks a and b together; a had just been set back to unread.
        store.markRead(a, b);
        assertEquals(1, intColumn(b, "isRead"));

        // Starring sets the article's flag and also adds one row, with guid g2, to the starred
        // table.
        store.starItem(b, "Feed");
        assertEquals(1, intColumn(b, "isStarred"));
        try (Cursor c = cr.query(Provider.starredUri, new String[]{"guid", "feedUrl"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("g2", c.getString(0));
            assertEquals(1, c.getCount());
        }
        // Unstarring works by guid and clears both the article's flag and its starred row.
        store.unstarItem("g2");
        assertEquals(0, intColumn(b, "isStarred"));
        try (Cursor c = cr.query(Provider.starredUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void feedPasswordReadsBackAndIsNotStoredPlain() throws Exception {
        String url = "http://a.test/private";
        FeedMeta meta = FeedMeta.loadMeta(ctx, url);
        meta.setUsername("reader");
        meta.setPassword("s3cr3t-pass");
        FeedMeta.saveMeta(ctx, url, meta);

        // FeedMeta keeps each feed's data in the app's private cache directory, under a file name
        // that `keyToFileName` derives from the URL.
        File file = new File(ctx.getDir("cache", Context.MODE_PRIVATE), FeedMeta.keyToFileName(url));
        // Reading the file as ISO-8859-1 maps every byte to one character, so a plain copy of the
        // password anywhere in the file would be found.
        String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(raw.contains("s3cr3t-pass"));
        assertFalse(meta.getEncryptedPassword().contains("s3cr3t-pass"));
        // Deserializing the file gives back a FeedMeta whose `getPassword` returns the original
        // text, so the class itself can reverse the stored form.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            FeedMeta stored = (FeedMeta) in.readObject();
            assertEquals("reader", stored.getUsername());
            assertEquals("s3cr3t-pass", stored.getPassword());
        }
    }

    @Test
    public void providerRefusesWhereOnRowUriAndUnknownTables() {
        // A row URI already selects by id, so adding a selection to it is refused for both query
        // and delete.
        Uri row = ContentUris.withAppendedId(Provider.feedsUri, 1);
        assertThrows(UnsupportedOperationException.class,
                () -> cr.query(row, null, "title=?", new String[]{"x"}, null));
        assertThrows(UnsupportedOperationException.class,
                () -> cr.delete(row, "title=?", new String[]{"x"}));
        // A table the provider does not expose, and an insert into a row URI, are both rejected
        // with IllegalArgumentException.
        Uri unknown = Uri.parse("content://com.valrebex.content/sqlite_master");
        assertThrows(IllegalArgumentException.class, () -> cr.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(unknown, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(row, new ContentValues()));
    }

    @Test
    public void trimArticlesKeepsTheNewestN() {
        Provider.databaseSeeded = true;
        FeedStore.saveFeed(ctx, "Feed", "http://a.test/f", -1L);
        FeedStore.saveFeed(ctx, "Other", "http://a.test/o", -1L);
        long feed = FeedStore.getFeedByUrl(ctx, "http://a.test/f").id;
        long other = FeedStore.getFeedByUrl(ctx, "http://a.test/o").id;
        // Five articles dated 1000 to 5000 go into one feed and one into another feed, which the
        // trim must leave alone.
        for (int i = 1; i <= 5; i++) article(feed, "f" + i, i * 1000L);
        article(other, "o1", 1L);

        // Keeping the newest 2 of 5 deletes 3 articles, and that count is returned.
        assertEquals(3, FeedStore.trimArticles(ctx, feed, 2));
        List<String> left = new ArrayList<>();
        try (Cursor c = cr.query(Provider.articlesUri, new String[]{"guid"}, null, null, "pubDate DESC")) {
            while (c.moveToNext()) left.add(c.getString(0));
        }
        // In pubDate order, descending: f5 (5000), f4 (4000), then o1 (1) from the other feed.
        assertArrayEquals(new String[]{"f5", "f4", "o1"}, left.toArray());
        // A negative limit deletes nothing and returns 0.
        assertEquals(0, FeedStore.trimArticles(ctx, feed, -1));
    }

    /**
     * Inserts a minimal article row, using the guid as the title too, and returns the id parsed
     * from the URI that insert returns.
     */
    private long article(long feedId, String guid, long pubDate) {
        ContentValues v = new ContentValues();
        v.put("feedId", feedId);
        v.put("guid", guid);
        v.put("title", guid);
        v.put("pubDate", pubDate);
        Uri uri = cr.insert(Provider.articlesUri, v);
        assertNotNull(uri);
        return ContentUris.parseId(uri);
    }

    /**
     * Reads one integer column of one article through its row URI, and fails if the row is
     * missing.
     */
    private int intColumn(long articleId, String column) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(Provider.articlesUri, articleId),
                new String[]{column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }
}
