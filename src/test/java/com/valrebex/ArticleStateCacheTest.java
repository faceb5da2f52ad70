/*
 * Drives the static read/star cache directly by article id and checks the entry `get` returns. In
 * that entry, `read` and `starred` are Booleans where null means the cache leaves that value to
 * the cursor. Because the cache is static and lives for the whole process, each test starts from a
 * cleared state.
 */
package com.valrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import feed.store.ArticleStateCache;

import org.junit.Before;
import org.junit.Test;

/**
 * The read/star overlay both readers share: what a reader records in a session wins over the
 * cursor, a read is written to the database once, and the overlay lives while a reader is open.
 */
public class ArticleStateCacheTest {

    @Before
    public void setUp() {
        // The cache is static, so entries from an earlier test would otherwise still be present,
        // and the checks that ids 7 and 1 start with no entry would fail.
        ArticleStateCache.clear();
    }

    @Test
    public void anArticleIsReportedNewlyReadOnceUntilMarkedUnread() {
        assertNull(ArticleStateCache.get(7));
        // `markRead` returns true only when the article was not already recorded as read, so the
        // second call on 7 returns false.
        assertTrue(ArticleStateCache.markRead(7));
        assertFalse(ArticleStateCache.markRead(7));
        assertEquals(Boolean.TRUE, ArticleStateCache.get(7).read);

        ArticleStateCache.setUnread(7);
        assertEquals(Boolean.FALSE, ArticleStateCache.get(7).read);
        // After `setUnread` the entry holds FALSE rather than being removed, and reading the
        // article again is reported as newly read.
        assertTrue(ArticleStateCache.markRead(7));
    }

    @Test
    public void starringLeavesTheReadFlagToTheCursorAndReadingLeavesTheStar() {
        ArticleStateCache.setStarred(3);
        // Starring creates an entry whose `read` stays null, so the cursor's read flag still
        // applies to article 3.
        assertNull(ArticleStateCache.get(3).read);
        assertEquals(Boolean.TRUE, ArticleStateCache.get(3).starred);
        ArticleStateCache.markRead(3);
        assertEquals(Boolean.TRUE, ArticleStateCache.get(3).starred);
        ArticleStateCache.clearStarred(3);
        assertEquals(Boolean.FALSE, ArticleStateCache.get(3).starred);
        assertEquals(Boolean.TRUE, ArticleStateCache.get(3).read);
        // An id that was never touched has no entry at all.
        assertNull(ArticleStateCache.get(4));
    }

    @Test
    public void theOverlayLivesWhileAReaderIsRegistered() {
        Object list = new Object();
        Object fullscreen = new Object();
        ArticleStateCache.register(list);
        ArticleStateCache.register(fullscreen);
        ArticleStateCache.markRead(1);

        // The list reader is still registered, so dropping the fullscreen reader keeps every
        // entry.
        ArticleStateCache.unregister(fullscreen);
        assertEquals(Boolean.TRUE, ArticleStateCache.get(1).read);
        ArticleStateCache.unregister(list);
        // The last `unregister` drops all entries, so id 1 is gone and `markRead` reports it as
        // newly read again.
        assertNull(ArticleStateCache.get(1));
        assertTrue(ArticleStateCache.markRead(1));

        // With no reader registered, `clear` removes the entry that `markRead` just recreated.
        ArticleStateCache.clear();
        assertNull(ArticleStateCache.get(1));
    }
}
