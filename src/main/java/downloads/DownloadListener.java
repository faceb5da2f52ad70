/*
 * Callback interface whose single method receives the changed download.
 */
package downloads;

/**
 * Told by MediaDownloadService, on its handler's thread, whenever a download's state changes.
 */
public interface DownloadListener {
	void onDownloadUpdated(DownloadItem item);
}
