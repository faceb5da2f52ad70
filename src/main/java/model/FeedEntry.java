/*
 * Plain mutable holder for one stream entry, with public fields and no behaviour. The nested
 * Origin names the stream the entry came from.
 */
package model;

import data.SyncRecord;

import java.util.List;

/**
 * One entry of a Feedly stream. published and timestamp (the time Feedly crawled it) are in
 * milliseconds; guid is the entry's id in its own feed; enclosures keep url, type and length.
 */
public class FeedEntry {

	/**
	 * The stream an entry came from: "feed/" followed by the feed URL, and that feed's title.
	 */
	public static class Origin {
		public String streamId;
		public String title;
	}

	public String id;
	public String guid;
	public String title;
	public String author;
	public String content;
	public String link;
	public String url;
	public long published;
	public long timestamp;
	public boolean unread;
	/**
	 * An entry's feed URL is its origin's streamId after the feed/ prefix.
	 */
	public Origin origin;
	public List<SyncRecord> enclosures;
	public List<FeedlyCategory> categories;
}
