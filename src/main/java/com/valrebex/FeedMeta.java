/*
 * Keeps per-feed settings and state, keyed by feed URL, as serialized files in the app's private
 * cache directory, with an in-memory cache of soft references in front. loadMeta checks the cache,
 * then the file, and falls back to a fresh default. saveMeta updates the cache and rewrites the
 * file. Both lock on the interned key, so loads and saves for one URL run one at a time. The
 * password is kept encrypted with a key derived from the username, so the username must be set
 * first.
 */
package com.valrebex;

import android.content.Context;
import android.util.Log;

import crypto.Encrypter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class FeedMeta implements Serializable {

	private static final int MAX_CACHE_SIZE = 1000;
	private static final long serialVersionUID = 1;
	/**
	 * Soft references let the garbage collector drop entries under memory pressure. Once more than
	 * MAX_CACHE_SIZE keys are present, the whole map is cleared.
	 */
	private static final ConcurrentHashMap<String, SoftReference<FeedMeta>> sCache = new ConcurrentHashMap<String, SoftReference<FeedMeta>>();
	/**
	 * Transient, so it is rebuilt lazily after deserialization.
	 */
	private transient Encrypter encrypter;
	public boolean expandOnOpen = false;
	public boolean useV2Loader = false;
	public boolean noAutoUpdate = false;
	public boolean noHistory = false;
	public int unreadCount = 0;
	public Date newestItemRawDate = null;
	public long lastUpdated = 0;
	public long crawled = 0;
	public int maxMessages = 0;
	public boolean neverHide = false;
	public boolean cacheImages = false;
	public boolean bypassGoogleReader = false;
	public boolean forceHttp = false;
	public String title = null;
	private String username = null;
	private String password = null;

	public static void deleteMeta(Context context, String key) {
		File dir = context.getDir("cache", Context.MODE_PRIVATE);
		File cacheFile = new File(dir, keyToFileName(key));
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		sCache.remove(key);
	}

	private Encrypter getEncrypter() {
		if (encrypter == null) {
			encrypter = new Encrypter("~f!m~" + username + "%f#m%");
		}
		return encrypter;
	}

	protected static String keyToFileName(String key) {
		// Names the file after the hex hash of the key; for example, a key hashing to 255 gives
		// ff.meta.
		return Integer.toHexString(key.hashCode()) + ".meta";
	}

	public static FeedMeta loadMeta(Context context, String key) {
		// Interning gives equal key strings a single lock object.
		synchronized (key.intern()) {
			FeedMeta meta = null;
			SoftReference<FeedMeta> softRef = sCache.get(key);
			if (softRef != null) {
				meta = softRef.get();
				if (meta != null) { return meta; }
			}
			File dir = context.getDir("cache", Context.MODE_PRIVATE);
			File cacheFile = new File(dir, keyToFileName(key));
			if (cacheFile.exists()) {
				try {
					try (ObjectInputStream is =
							new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
						meta = (FeedMeta)is.readObject();
					}
				} catch (Exception e) {
					Log.e(context.getString(R.string.app_name), e.toString());
				}
			}
			// A missing or unreadable file yields a new default FeedMeta, which is cached but not
			// written to disk.
			if (meta == null) {
				meta = new FeedMeta();
			}
			ConcurrentHashMap<String, SoftReference<FeedMeta>> cache = sCache;
			if (cache.size() > MAX_CACHE_SIZE) {
				cache.clear();
			}
			cache.put(key, new SoftReference<FeedMeta>(meta));
			return meta;
		}
	}

	public static void saveMeta(Context context, String key, FeedMeta meta) {
		synchronized (key.intern()) {
			saveToCache(key, meta);
			File dir = context.getDir("cache", Context.MODE_PRIVATE);
			File cacheFile = new File(dir, keyToFileName(key));
			try {
				try (ObjectOutputStream os = new ObjectOutputStream(
						new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
					os.writeObject(meta);
				}
			} catch (Exception e) {
				Log.e(context.getString(R.string.app_name), e.toString());
			}
		}
	}

	private static void saveToCache(String key, FeedMeta meta) {
		ConcurrentHashMap<String, SoftReference<FeedMeta>> cache = sCache;
		SoftReference<FeedMeta> softRef = cache.get(key);
		boolean recache = true;
		if (softRef != null) {
			FeedMeta stored = softRef.get();
			// FeedMeta does not override equals, so this compares identity. The entry is replaced
			// only when it is absent, collected, or a different instance.
			recache = stored == null || !stored.equals(meta);
		}
		if (cache.size() > MAX_CACHE_SIZE) {
			cache.clear();
		}
		if (recache) {
			cache.put(key, new SoftReference<FeedMeta>(meta));
		}
	}

	public String getEncryptedPassword() {
		return password;
	}

	public String getPassword() {
		// Decrypts only when a non-blank username is set and a password is stored, and otherwise
		// returns null.
		if (getUsername() != null && password != null) {
			return getEncrypter().decrypt(password);
		} else {
			return null;
		}
	}

	public String getUsername() {
		// Blank or whitespace-only usernames read as null, and others are returned trimmed.
		if (username == null || username.trim().length() <= 0) { return null; }
		return username.trim();
	}

	public void setEncryptedPassword(String encryptedPwd) {
		this.password = encryptedPwd;
	}

	public void setPassword(String password) {
		// Throws when no username is set, since the encryption key depends on it.
		if (username == null) {
			throw new IllegalArgumentException("Username is not set for FeedMeta: " + title);
		}
		this.password = getEncrypter().encrypt(password);
	}

	public void setUsername(String username) {
		this.username = username;
		// Dropping the encrypter makes the next encrypt or decrypt use a key built from the new
		// username.
		encrypter = null;
	}
}
