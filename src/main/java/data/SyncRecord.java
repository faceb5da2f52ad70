package data;

/**
 * Mutable holder for one item's url, title and last update time; as an enclosure record it keeps
 * the url, MIME type and length in bytes.
 */
public class SyncRecord {
	public String url;
	public String title;
	public long lastUpdated;
	public long length;
	public String type;
}
