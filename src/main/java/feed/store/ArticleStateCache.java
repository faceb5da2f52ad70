/*
 * Keeps a process-wide map from article id to session read and starred flags, guarded by the class
 * lock. Writers call markRead, setUnread, setStarred or clearStarred, which create the entry on
 * demand. Readers call get and fall back to the database column for any null flag. Readers must
 * register before use and unregister after, since the last unregister empties the map.
 */
package feed.store;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The session overlay of read and starred state shared by the readers. A change made in a reader
 * is recorded here at once, so rows and pages show it before the background database write or the
 * next query. A null flag means "not changed in this session": the cursor's column applies. The
 * entries live while at least one reader is registered.
 */
public class ArticleStateCache {

    /**
     * The flags recorded for one article. Each is null until it is changed in this session.
     */
    public static class ArticleState {
        public Boolean read;
        public Boolean starred;
    }

    /**
     * Keyed by article id and touched only inside static synchronized methods.
     */
    private static final HashMap<Long, ArticleState> states = new HashMap<>();

    /**
     * A set, so registering the same reader twice counts once and a single unregister removes it.
     */
    private static final HashSet<Object> readers = new HashSet<>();

    public static synchronized void register(Object reader) {
        readers.add(reader);
    }

    /**
     * When the last reader goes, the overlay is dropped: the database holds every change by then.
     */
    public static synchronized void unregister(Object reader) {
        readers.remove(reader);
        if (readers.isEmpty()) {
            states.clear();
        }
    }

    public static synchronized ArticleState get(long articleId) {
        return states.get(articleId);
    }

    public static synchronized void clear() {
        states.clear();
    }

    /**
     * Records the article as read. Returns false when it was already read in this session, so the
     * caller writes the database only once.
     */
    public static synchronized boolean markRead(long articleId) {
        ArticleState state = getOrCreate(articleId);
        // Only an explicit true counts as already read. Example: setUnread then markRead returns
        // true again, so the read state is written once more.
        if (Boolean.TRUE.equals(state.read)) {
            return false;
        }
        state.read = true;
        return true;
    }

    public static synchronized void setUnread(long articleId) {
        getOrCreate(articleId).read = false;
    }

    public static synchronized void setStarred(long articleId) {
        getOrCreate(articleId).starred = true;
    }

    public static synchronized void clearStarred(long articleId) {
        getOrCreate(articleId).starred = false;
    }

    /**
     * Not synchronized itself; it is only called from the synchronized methods, which already hold
     * the lock.
     */
    private static ArticleState getOrCreate(long articleId) {
        ArticleState state = states.get(articleId);
        if (state == null) {
            state = new ArticleState();
            states.put(articleId, state);
        }
        return state;
    }
}
