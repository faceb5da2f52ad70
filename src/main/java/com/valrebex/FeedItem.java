/*
 * Stores one parsed feed entry as a map from whitelisted element names to text. Its getters pick
 * among alternative names for author, date, id, markup and title. Values arrive through
 * setProperty, and the date, id and title are computed on first use and cached in fields.
 * DateComparator orders items newest first, and ImageCollector gathers image sources while HTML is
 * converted.
 */
package com.valrebex;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A representation of a Feed Item.
 */
public class FeedItem implements Serializable {
	public static final String TAG = "ValreBex";

	/**
	 * Only these names are stored, and setProperty drops every other name.
	 */
	private static final HashSet<String> ALLOWED_NAMES = new HashSet<String>();
	static {
		ALLOWED_NAMES.add("title");
		ALLOWED_NAMES.add("content");
		ALLOWED_NAMES.add("content:encoded");
		ALLOWED_NAMES.add("category");
		ALLOWED_NAMES.add("contentSnippet");
		ALLOWED_NAMES.add("description");
		ALLOWED_NAMES.add("link");
		ALLOWED_NAMES.add("link_related");
		ALLOWED_NAMES.add("enclosure_url");
		ALLOWED_NAMES.add("enclosure_type");
		ALLOWED_NAMES.add("enclosure_length");
		ALLOWED_NAMES.add("pubDate");
		ALLOWED_NAMES.add("date");
		ALLOWED_NAMES.add("dc:date");
		ALLOWED_NAMES.add("dc:creator");
		ALLOWED_NAMES.add("creator");
		ALLOWED_NAMES.add("updated");
		ALLOWED_NAMES.add("published");
		ALLOWED_NAMES.add("encoded");
		ALLOWED_NAMES.add("summary");
		ALLOWED_NAMES.add("guid");
		ALLOWED_NAMES.add("commentRss");
		ALLOWED_NAMES.add("id");
		ALLOWED_NAMES.add("author");
	}

	private static final long serialVersionUID = 1;

	static final DateComparator DATE_COMPARATOR = new DateComparator();

	public long _id;

	public long feedId;

	public String feedUrl;

	private final HashMap<String, String> props = new HashMap<String, String>();

	/**
	 * These fields are lazily filled caches. mDate and id are serialized, while title is transient
	 * and rebuilt after deserialization.
	 */
	private Date mDate;
	private int id = 0;
	/**
	 * Set to the current time when the object is created.
	 */
	long mReceived = System.currentTimeMillis();
	private transient CharSequence title;

	public String getAuthor() {
		if (props.containsKey("author")) { return getProperty("author"); }
		if (props.containsKey("creator")) { return getProperty("creator"); }
		if (props.containsKey("dc:creator")) { return getProperty("dc:creator"); }
		return null;
	}

	public Date getDate() {
		// Checks pubDate, date, dc:date, updated and published in that order. When none is
		// present, mDate stays null and the lookup repeats on the next call.
		if (mDate == null) {
			String dateStr = getProperty("pubDate");
			if (dateStr == null) {
				dateStr = getProperty("date");
			}
			if (dateStr == null) {
				dateStr = getProperty("dc:date");
			}
			if (dateStr == null) {
				dateStr = getProperty("updated");
			}
			if (dateStr == null) {
				dateStr = getProperty("published");
			}
			if (dateStr != null) {
				mDate = CommonUtil.parseDate(dateStr);
			}
		}
		return mDate;
	}

	public int getItemId() {
		// 0 means not yet computed. The id is the hashCode of guid, else of id, else of link, and
		// with none of them it stays 0.
		if (id == 0) {
			String uidStr = getProperty("guid");
			if (uidStr != null) {
				id = uidStr.hashCode();
			} else {
				uidStr = getProperty("id");
				if (uidStr != null) {
					id = uidStr.hashCode();
				} else {
					uidStr = getProperty("link");
					if (uidStr != null) {
						id = uidStr.hashCode();
					}
				}
			}
		}
		return id;
	}

	public String getMarkup() {
		// Returns the first non-null of content:encoded, description, content, summary and
		// encoded, or null.
		String content = getProperty("content:encoded");
		if (content == null) {
			content = getProperty("description");
		}
		if (content == null) {
			content = getProperty("content");
		}
		if (content == null) {
			content = getProperty("summary");
		}
		if (content == null) {
			content = getProperty("encoded");
		}
		return content;
	}

	public String getProperty(String name) {
		return props.get(name);
	}

	public CharSequence getTitle() {
		if (title == null) {
			String t = props.get("title");
			CharSequence text = t;
			if (t == null) {
				text = "Untitled";
			} else if (t.contains("<") || t.contains("&")) {
				text = Html.fromHtml(t);
			}
			title = text;
		}
		return title;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public void setProperty(String name, String value) {
		if (name != null) {
			// Aliases are mapped first, so creator is stored as author and wfw:commentRss as
			// commentRss.
			if ("creator".equals(name)) {
				name = "author";
			} else if ("wfw:commentRss".equals(name)) {
				name = "commentRss";
			}
			if (ALLOWED_NAMES.contains(name)) {
				// The first value for a name wins, except for category, whose values are joined;
				// for example, a then b gives "a, b".
				if (!props.containsKey(name)) {
					props.put(name, value);
				} else if ("category".equals(name)) {
					props.put(name, props.get(name) + ", " + value);
				}
			}
		}
	}

	@Override
	public String toString() {
		return props.toString();
	}

	static class DateComparator implements Comparator<FeedItem> {

		@Override
		public int compare(FeedItem lhs, FeedItem rhs) {
			Date d1 = null;
			Date d2 = null;
			if (lhs != null) {
				d1 = lhs.getDate();
			}
			if (rhs != null) {
				d2 = rhs.getDate();
			}
			// Items with no date, and null items, sort before dated ones. Dated items compare in
			// reverse, so an item at time 200 comes before one at time 100.
			if (d1 == null && d2 != null) { return -1; }
			if (d1 != null && d2 == null) { return 1; }
			if (d1 == null && d2 == null) { return 0; }
			return d2.compareTo(d1);
		}
	}

	static class ImageCollector implements Html.ImageGetter {

		HashSet<String> images = new HashSet<String>();

		/**
		 * Records each non-null image source and returns null instead of a drawable.
		 */
		public Drawable getDrawable(String source) {
			if (source != null) {
				images.add(source);
			}
			return null;
		}
	}
}
