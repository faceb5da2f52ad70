/*
 * Keeps per-feed copies of article images on disk and hands them back as streams. Callers put
 * requests on a bounded queue through queueDownload. Two low-priority worker threads take requests
 * from that queue and download each image unless a non-empty copy is already on disk. pruneImages
 * runs on a thread of its own: it reads a feed's articles, queues each image URL found in them and
 * deletes files in that feed's folder that no article refers to. openImage reads the cache and
 * deleteFeedCache drops a feed's folder, and every path relies on the static context being set.
 */
package cache;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.valrebex.CommonUtil;
import com.valrebex.FeedInfo;
import com.valrebex.FeedMeta;
import com.valrebex.Provider;
import com.valrebex.Settings;

import app.feeds.FeedStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Static image cache laid out as <external cache>/images/<hash(feedUrl)>/<hash(imageUrl)>.
 * setContext must run before downloads, pruning or lookups.
 */
public class ImageCache {
    /**
     * Set only by setContext and read from the caller's thread, both worker threads and each
     * pruning thread; getCacheDir throws while it is null.
     */
    static Context context;
    /**
     * Only "content" is read from the rows this returns.
     */
    public static final String[] queryColumns = {"content", "link"};
    /**
     * Shared by queueDownload and both worker threads; it holds at most 2000 pending requests.
     */
    static BlockingQueue<ImageDownloadRequest> downloadQueue = new ArrayBlockingQueue<>(2000);

    /**
     * One pending download: the feed whose folder receives the file, the image address, and the
     * flag passed to the network check.
     */
    static class ImageDownloadRequest {
        String feedUrl;
        String imageUrl;
        boolean wifiOnly;

        ImageDownloadRequest(String feedUrl, String imageUrl, boolean wifiOnly) {
            this.feedUrl = feedUrl;
            this.imageUrl = imageUrl;
            this.wifiOnly = wifiOnly;
        }
    }

    static class ImageGetterThread extends Thread {
        /**
         * Each worker has its own copy buffer, so the two threads never share one.
         */
        private final byte[] buffer;

        public ImageGetterThread(String name) {
            super(name);
            this.buffer = new byte[8192];
            // Downloads yield to other threads.
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Does nothing when the network check fails or a non-empty file already exists; otherwise
         * it fetches with 5 s connect and 7 s read timeouts and streams the body into the cache
         * file.
         */
        void downloadImage(ImageDownloadRequest imageDownloadRequest) {
            if (ImageCache.context == null) {
                throw new RuntimeException("Must call setContext()");
            }
            if (!CommonUtil.isNetworkAvailable(ImageCache.context, imageDownloadRequest.wifiOnly)) {
                return;
            }
            // Names are hashString of the feed URL and of the image URL, the same keys openImage,
            // pruneImages and deleteFeedCache compute.
            File feedDir = new File(ImageCache.getCacheDir(), CommonUtil.hashString(imageDownloadRequest.feedUrl));
            if (feedDir.exists() || feedDir.mkdirs()) {
                File imageFile = new File(feedDir, CommonUtil.hashString(imageDownloadRequest.imageUrl));
                long length = 0;
                if (imageFile.exists()) {
                    try {
                        length = imageFile.length();
                    } catch (Exception unused) {
                    }
                }
                // A zero-length file, or one whose length could not be read, counts as absent and
                // is downloaded again.
                if (length != 0) {
                    return;
                }
                try {
                    // The file name was already hashed from the unchanged URL, so "a b.png" is
                    // fetched as "a+b.png" but stored under the hash of "a b.png", where openImage
                    // and pruneImages look.
                    if (imageDownloadRequest.imageUrl.contains(" ")) {
                        imageDownloadRequest.imageUrl = imageDownloadRequest.imageUrl.replace(' ', '+');
                    }
                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(imageDownloadRequest.imageUrl).openConnection();
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(7000);
                    httpURLConnection.setRequestProperty("Accept", "image/jpeg, image/png, image/gif, image/*, */*");
                    httpURLConnection.setRequestProperty("User-Agent", CommonUtil.getUserAgent(ImageCache.context));
                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();
                    // Any status other than 200 ends the attempt before the file is opened, so
                    // nothing is written.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e("ImageCache", "Image download failed with rc=" + responseCode + " for url=" + imageDownloadRequest.imageUrl);
                        httpURLConnection.disconnect();
                        return;
                    }
                    int contentLength = httpURLConnection.getContentLength();
                    // 2097152 bytes is 2 MiB. getContentLength returns -1 when the length is
                    // unknown, which passes this check; the copy loop below enforces the cap and the
                    // catch below deletes what it wrote.
                    if (contentLength > 2097152) {
                        Log.i("ImageCache", "Skipping file - too big: " + contentLength + " bytes");
                        httpURLConnection.disconnect();
                        return;
                    }
                    // Opening the FileOutputStream creates or truncates the file; both streams
                    // close when the block exits, including when the size check throws.
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(imageFile))) {
                        int total = 0;
                        while (true) {
                            int read = bufferedInputStream.read(this.buffer);
                            if (-1 == read) {
                                break;
                            }
                            bufferedOutputStream.write(this.buffer, 0, read);
                            total += read;
                            // Stop writing once the size limit is exceeded
                            if (total > 2097152) {
                                throw new IOException("Skipping file - too big: more than 2097152 bytes");
                            }
                        }
                        bufferedOutputStream.flush();
                    }
                } catch (Exception e) {
                    Log.e("ImageCache", "Error downloading image " + imageDownloadRequest.imageUrl + ": " + e.getMessage(), e);
                    // A partly written file would count as cached, so it is deleted.
                    imageFile.delete();
                }
            } else {
                Log.e("ImageCache", "Cannot create directory: " + feedDir);
            }
        }

        @Override
        public void run() {
            // take blocks while the queue is empty; an interrupt only restarts the wait, so the
            // loop never ends.
            while (true) {
                try {
                    downloadImage(ImageCache.downloadQueue.take());
                } catch (InterruptedException unused) {
                }
            }
        }
    }

    static {
        // Runs once when the class is first initialized, so both workers are running before any
        // request is queued, and two images can download at once.
        new ImageGetterThread("ImageGetter-1").start();
        new ImageGetterThread("ImageGetter-2").start();
    }

    /**
     * Deletes each file in the feed's folder, then the folder; if a file fails to delete, the
     * folder stays because File.delete removes only empty directories. A null URL or a missing
     * folder does nothing.
     */
    public static void deleteFeedCache(String feedUrl) {
        if (feedUrl == null) {
            return;
        }
        File feedDir = new File(getCacheDir(), CommonUtil.hashString(feedUrl));
        if (feedDir.exists()) {
            Log.d("ImageCache", "Deleting image cache dir " + feedDir.getPath());
            File[] cachedFiles = feedDir.listFiles();
            if (cachedFiles != null) {
                for (File cachedFile : cachedFiles) {
                    if (!cachedFile.delete()) {
                        Log.e("ImageCache", "Failed to delete cache file " + cachedFile.getName());
                    }
                }
            }
            if (!feedDir.delete()) {
                Log.e("ImageCache", "Failed to delete cache dir " + feedDir.getPath());
            }
        }
    }

    public static void queueDownload(String feedUrl, String imageUrl, boolean wifiOnly) {
        if (feedUrl == null || imageUrl == null) {
            return;
        }
        try {
            // A full queue drops the request with a log line instead of blocking the caller inside
            // put.
            if (downloadQueue.size() != 2000) {
                downloadQueue.put(new ImageDownloadRequest(feedUrl, imageUrl, wifiOnly));
            } else {
                Log.e("ImageCache", "Image queue full!");
            }
        } catch (InterruptedException e) {
            Log.e("ImageCache", "Error adding URL to Queue", e);
        }
    }

    // Queues the images referenced by the feed's articles and removes cached files no longer referenced.
    public static void pruneImages(final String feedUrl) {
        // Checked on the caller's thread, so the error reaches the caller rather than the
        // background thread.
        if (context == null) {
            throw new RuntimeException("Must call setContext() first!");
        }
        new Thread() {
            @Override
            public void run() {
                // Everything below runs on a new thread and the caller returns at once; an unknown
                // feed URL ends that thread with nothing done.
                FeedInfo feed = FeedStore.getFeedByUrl(context, feedUrl);
                if (feed == null) {
                    return;
                }
                FeedMeta meta = FeedMeta.loadMeta(context, feedUrl);
                int cacheImages = Settings.getCacheImages(context);
                boolean feedCachesImages = meta.cacheImages;
                // The feed is skipped only when its own flag is off and the global setting is 0 or
                // 1.
                if (!feedCachesImages && (cacheImages == 0 || cacheImages == 1)) {
                    Log.e("ImageCache", "Skipping feed, no image caching allowed");
                    return;
                }
                // Worked cases: flag off with setting 2, or flag on with setting 1, gives
                // Wi-Fi-only requests; flag on with 0 or 2 gives unrestricted ones.
                boolean wifiOnly = (!feedCachesImages && cacheImages == 2) || (feedCachesImages && cacheImages == 1);
                // Rows come newest first, so images of recent articles are queued ahead of older
                // ones.
                Cursor cursor = context.getContentResolver().query(Provider.articlesUri, queryColumns, "feedId=?", new String[]{"" + feed.id}, "pubDate DESC");
                try {
                    File feedDir = new File(getCacheDir(), CommonUtil.hashString(feed.url));
                    if (feedDir.exists() || feedDir.mkdirs()) {
                        // Names that survive pruning: the hash of every image URL found in any of
                        // this feed's articles, added even when queueDownload drops the request.
                        HashSet<String> referencedNames = new HashSet<>();
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("content");
                            do {
                                HashSet<String> imageUrls = CommonUtil.extractImageSources(cursor.getString(columnIndex));
                                if (imageUrls != null) {
                                    for (String imageUrl : imageUrls) {
                                        queueDownload(feed.url, imageUrl, wifiOnly);
                                        referencedNames.add(CommonUtil.hashString(imageUrl));
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        // A feed with no articles leaves the set empty, so every cached file of
                        // that feed is deleted.
                        File[] cachedFiles = feedDir.listFiles();
                        if (cachedFiles != null) {
                            for (File cachedFile : cachedFiles) {
                                if (!referencedNames.contains(cachedFile.getName())) {
                                    cachedFile.delete();
                                }
                            }
                        }
                        // The cursor was already closed above, so this return skips the close at
                        // the end.
                        return;
                    }
                    Log.e("ImageCache", "Cannot create directory: " + feedDir);
                } catch (Throwable t) {
                    // On any error the cursor is closed, a close failure is attached as
                    // suppressed, and the error is rethrown, ending this thread.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable closeError) {
                            t.addSuppressed(closeError);
                        }
                    }
                    throw t;
                }
                // Reached only when the folder could not be created, and closes the cursor left
                // open on that path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }.start();
    }

    public static File getCacheDir() {
        Context currentContext = context;
        if (currentContext == null) {
            throw new RuntimeException("Must call setContext() before calling getCacheDir()");
        }
        // The folder is not created here; the mkdirs calls in the download and pruning paths
        // create it.
        return new File(currentContext.getExternalCacheDir().getPath() + "/images");
    }

    /**
     * Returns an open stream for a non-empty cached file; it returns null when the folder or file
     * is missing, the file is empty, or it cannot be opened. Closing the stream falls to the
     * receiver.
     */
    public static InputStream openImage(String feedUrl, String imageUrl) {
        File feedDir = new File(getCacheDir(), CommonUtil.hashString(feedUrl));
        if (!feedDir.exists()) {
            return null;
        }
        File imageFile = new File(feedDir, CommonUtil.hashString(imageUrl));
        if (!imageFile.exists()) {
            return null;
        }
        try {
            if (imageFile.length() > 0) {
                return new FileInputStream(imageFile);
            }
            return null;
        } catch (FileNotFoundException unused) {
            return null;
        }
    }

    public static void setContext(Context newContext) {
        // A later call replaces the context that every following download, prune and lookup uses.
        context = newContext;
    }
}
