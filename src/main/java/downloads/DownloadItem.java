/*
 * Mutable record of one download's progress and outcome. It is created with a fixed id and updated
 * field by field as the download proceeds.
 */
package downloads;

import android.content.Intent;

/**
 * State of one media download, kept by MediaDownloadService by URL and passed to its listeners.
 */
public class DownloadItem {
	/**
	 * Fixed at construction; every other field may change.
	 */
	public final int id;
	public String url;
	public String fileName;
	/** Total size in bytes, 0 or -1 when unknown. */
	public long size;
	/** Bytes written so far. */
	public long downloaded;
	public boolean finished;
	public boolean failed;
	public String errorMessage;
	/** Opens the downloaded file; set once the file has been scanned. */
	public Intent targetIntent;

	public DownloadItem(int id) {
		this.id = id;
	}
}
