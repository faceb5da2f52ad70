/*
 * Plain holder for one page. items starts as an empty list rather than null, so a page can be
 * filled or iterated at once.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a Feedly stream: its title, its entries (newest first) and the continuation that
 * fetches the next page, or null on the last page.
 */
public class FeedlyStream {
	public String title;
	public String continuation;
	public List<FeedEntry> items = new ArrayList<FeedEntry>();
}
