package com.valrebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static class for managing a cache of favicons fetched from web sites
 */
public class FaviconCache {
  public static interface IconCallback {
    void onIconLoaded(final String feedUrl);
  }

  /**
   * At most one redirect with one of these codes is followed.
   */
  static final List<Integer> REDIRECT_CODES = Arrays.asList(301, 302, 303, 307);
  /**
   * Keyed by feed URL and shared by the UI and downloader threads, hence the concurrent map.
   */
  static ConcurrentHashMap<String, Bitmap> iconMemoryCache = new ConcurrentHashMap<>();

  /**
   * Delete saved favicon: remove from memory cache and delete file
   *
   * @param context
   *          needed to access package files directory
   * @param feedUrl
   *          feed URL (primary key)
   * @return true if file deleted, false if not found or not deleted
   */
  public static boolean deleteIcon(final Context context, final String feedUrl) {
    File file = iconFile(context, feedUrl);
    // The memory entry is removed even when no file exists.
    iconMemoryCache.remove(feedUrl);
    if (file.exists()) {
      return file.delete();
    } else {
      return false;
    }
  }

  /**
   * Fetch the favicon for a feed and save it to the icon file.
   *
   * @param context
   *          (any valid Context will do)
   * @param feedUrl
   *          URL of feed to fetch icon for
   * @param callback
   *          optional callback notified (with feed URL) when the download has
   *          finished or failed. It's called back on the main thread.
   */
  public static void fetchIconAsync(final Context context, final String feedUrl, final IconCallback callback) {
    new FaviconDownloader(context, feedUrl, callback).start();
  }

  /**
   * Get the file the icon is saved to - used internally by this class
   *
   * @param context
   *          needed to access the cache directory
   * @param feedUrl
   *          feed URL the icon belongs to
   * @return the icon file
   */
  static File iconFile(Context context, String feedUrl) {
    // The name comes from a hash of the feed URL, so the same URL always maps to the same file.
    StringBuilder filepath = new StringBuilder(CommonUtil.hashString(feedUrl));
    // Extension doesn't really matter - the content is decoded as a bitmap
    filepath.append(".ico");
    return new File(context.getDir("cache", Context.MODE_PRIVATE), filepath.toString());
  }

  public static Bitmap getCachedIcon(final Context context, final String feedUrl) {
    Bitmap iconBitmap = iconMemoryCache.get(feedUrl);
    if (null == iconBitmap) {
      File iconFile = iconFile(context, feedUrl);
      if (iconFile.exists()) {
        try {
          // Throwable is caught so that errors such as OutOfMemoryError also leave the bitmap null
          // instead of propagating.
          iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
        } catch (Throwable e) {
          Log.w("CommonUtil", "Error loading icon", e);
        }
        // Nothing is evicted one by one: past 50 entries the whole cache is emptied and the new
        // icon becomes its first entry.
        if (iconMemoryCache.size() > 50) {
          iconMemoryCache.clear();
        }
        if (null != iconBitmap) {
          iconMemoryCache.put(feedUrl, iconBitmap);
        }
      }
    }
    return iconBitmap;
  }

  static class FaviconDownloader extends Thread {
    private final Context context;
    private final String feedUrl;
    private final WeakReference<IconCallback> callbackRef;
    private final Handler mainHandler;

    public FaviconDownloader(final Context context, final String feedUrl, final IconCallback callback) {
      this.context = context;
      this.feedUrl = feedUrl;
      // A weak reference keeps a pending download from holding on to the callback; the handler is
      // needed only when there is a callback.
      this.callbackRef = (null == callback) ? null : new WeakReference<>(callback);
      this.mainHandler = (null == callback) ? null : new Handler(Looper.getMainLooper());
    }

    private void notifyCallback(final IconCallback callback) {
      callback.onIconLoaded(feedUrl);
    }

    private String normalizeHost(String hostName) {
      if (!hostName.endsWith("yahoo.com") && (hostName.startsWith("rss.") || hostName.startsWith("feeds.") || hostName.startsWith("feeds2."))) {
        hostName = "www." + hostName.substring(hostName.indexOf('.') + 1);
      }
      return hostName;
    }

    synchronized void downloadIcon(final Context context, final String feedUrl, final boolean tryAlt) {
      final String methodName = "downloadFavIcon";

      BufferedInputStream in = null;
      File destinationFile = null;
      FileOutputStream out = null;
      try {
        // The host keeps any port of the feed URL, but not its user info.
        Uri feedUri = Uri.parse(feedUrl);
        String host = normalizeHost(feedUri.getHost() + (feedUri.getPort() == -1 ? "" : ":" + feedUri.getPort()));
        String defaultUrl = "https://" + host + "/favicon.ico";
        String altUrl = String.format("https://s2.googleusercontent.com/s2/favicons?domain=%s&alt=feed", host);
        String finalUrl = tryAlt ? altUrl : defaultUrl;
        URL url = new URL(finalUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (tryAlt) {
          Log.d("FeedIcon", methodName + ": Trying alt favicon URL: " + altUrl);
        }
        // Only a single redirect hop is followed; the response after it is checked as it is.
        if (REDIRECT_CODES.contains(connection.getResponseCode())) {
          final String redirectUrl = connection.getHeaderField("Location");
          connection.disconnect();
          url = new URL(redirectUrl);
          connection = (HttpURLConnection) url.openConnection();
        }
        final int responseCode = connection.getResponseCode();
        final String mimeType = connection.getContentType();
        // -1 means the length is unknown and is accepted; 0 or more than 50000 bytes is rejected.
        final int expectedLength = connection.getContentLength();
        // Only read from reasonably sized images
        final boolean isValidResponse = (responseCode == HttpURLConnection.HTTP_OK) && (null != mimeType) && mimeType.startsWith("image")
            && ((expectedLength == -1) || ((expectedLength > 0) && (expectedLength <= 50000)));
        if (isValidResponse) {
          InputStream urlStream = connection.getInputStream();
          in = new BufferedInputStream(urlStream);
          destinationFile = iconFile(context, feedUrl);
          out = new FileOutputStream(destinationFile);
          int read;
          // Copies one byte at a time; the buffered stream keeps each read from going to the
          // network.
          while (-1 != (read = in.read())) {
            out.write(read);
          }
        } else {
          Log.e("FeedIcon", methodName + ": Got invalid response for " + connection.getURL());
          connection.disconnect();
          // The tryAlt flag limits the fallback to one extra attempt.
          if (!tryAlt) {
            // reload the icon using alternate URL
            downloadIcon(context, feedUrl, true);
          }
        }
      } catch (Exception e) {
        Log.e("FeedIcon", methodName + ": exception for feed URL=" + feedUrl, e);
        if (!tryAlt) {
          // The partly written file goes before the alternate URL is tried.
          if (null != destinationFile) {
            destinationFile.delete();
          }
          // try loading again using alternate URL
          downloadIcon(context, feedUrl, true);
        } else {
          // A partly written file of the alternate attempt is deleted as well.
          if (null != destinationFile) {
            destinationFile.delete();
          }
        }
      } finally {
        if (null != in) {
          try {
            in.close();
          } catch (Exception ignore) {
          }
        }
        if (null != out) {
          try {
            out.close();
          } catch (Exception ignore) {
          }
        }
      }
    }

    @Override
    public void run() {
      // Runs at the lowest priority to leave CPU time to the UI thread.
      setPriority(Thread.MIN_PRIORITY);
      downloadIcon(context, feedUrl, false);
      // If the callback has already been collected, nothing is posted.
      IconCallback callback = (null == callbackRef) ? null : callbackRef.get();
      if ((null != callback) && (null != mainHandler)) {
        // Posted to the main looper so the callback runs on the UI thread.
        mainHandler.post(() -> notifyCallback(callback));
      }
    }
  }
}
