/*
 * Holds one search hit; getUrl derives the feed URL from the id.
 */
package search;

/**
 * One feed a search found: its Feedly feed id ("feed/" followed by the feed URL), title and
 * description snippet.
 */
public class SearchEntry {
	public String feedId;
	public String title;
	public String snippet;

	public String getUrl() {
		// An id without the feed/ prefix comes back unchanged.
		return feedId.startsWith("feed/") ? feedId.substring(5) : feedId;
	}
}
