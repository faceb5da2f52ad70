/*
 * Plain holder filled in by FeedLoader.load; fields it does not set keep their defaults of false
 * and 0.
 */
package feed.store;

/**
 * Outcome of one FeedLoader.load: error with errorCode (the negated HTTP status, or -1 when the
 * feed could not be fetched or parsed), the number of items the feed holds and how many of them
 * were new to the database.
 */
public class LoadResult {
    public boolean error;
    public int errorCode;
    public int total;
    public int newItemCount;
}
