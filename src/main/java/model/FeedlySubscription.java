/*
 * Plain data holder; unlike FeedlyStream, its categories list starts null until set.
 */
package model;

import java.util.List;

/**
 * One Feedly subscription: its id ("feed/" followed by the feed URL), title and the categories it
 * is filed under.
 */
public class FeedlySubscription {
	public String id;
	public String title;
	public List<FeedlyCategory> categories;
}
