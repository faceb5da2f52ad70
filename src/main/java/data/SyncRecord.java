package data;

/**
 * Mutable holder for one item's url, title and last update time.
 */
public class SyncRecord {
	public String url;
	public String title;
	public long lastUpdated;
}
