/*
 * Plain data holder pairing a category id with its display label.
 */
package model;

/**
 * A Feedly category (or tag) as the v3 API names it: its id, e.g. "user/<userId>/category/<label>",
 * and its label.
 */
public class FeedlyCategory {
	public String id;
	public String label;
}
