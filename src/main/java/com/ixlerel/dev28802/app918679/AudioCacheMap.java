/*
 * Per-URL cache records sit behind synchronized methods; each setter creates a record on first use
 * through record() and add(), and add() keeps the insertion-ordered map within maxSize by evicting
 * the first-inserted record and deleting its file. The map is written and read back whole by Java
 * serialization. The listeners are transient, so they must be set again on a map read from disk.
 */
package com.ixlerel.dev28802.app918679;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records, keyed by URL, oldest first. Each record names its file in the cache folder.
 * Past maxSize records the oldest one is dropped and its file deleted, which deleteListener hears
 * of. statusListener hears of every status change.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient DeleteListener deleteListener;
    transient AdLoader.Listener statusListener;
    private final int maxSize;
    /**
     * Eviction treats insertion order as age; replacing the record under an existing key keeps
     * that record's place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder on external storage.
     */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev28802.app918679/cache/audio").getAbsolutePath();
    }

    /**
     * The same URL always gets the same name, so a new download replaces the old file.
     */
    public String createFileName(String url) {
        // The prefix is the URL's hash in hex, so a hash of 255 gives ff_ followed by the name
        // URLUtil guesses from the URL. Two URLs that end in the same file name still get
        // different names unless their hashes collide.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields the shared empty record instead of null, so the getters below need
        // no null check and never create a record.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).isCached;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public String getFileName(String key) {
        return getItem(key).cacheFile;
    }

    /**
     * Empty when the record names no file.
     */
    public String getPath(String key) {
        String name = getFileName(key);
        return (name.length() > 0) ? new File(getCacheDir(), name).getAbsolutePath() : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        record(key).cacheFile = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        record(key).isCached = cached;
    }

    public synchronized void setSize(String key, int size) {
        record(key).size = size;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        record(key).playbackPosition = position;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = record(key);
        // The listener hears only real changes, and it runs while this map's lock is held.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * The other map's records replace this map's records of the same URLs.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Each record goes through add(), so records of new URLs are appended and can evict this
        // map's oldest ones.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * This method is not synchronized itself; every caller already holds this map's lock.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private synchronized void add(String key, CacheItem item) {
        items.put(key, item);
        // At most one record is dropped per put, and since each put grows the map by at most one,
        // the size stays at maxSize. For example, with maxSize 2 and records a and b, adding c
        // drops a.
        if (items.size() > maxSize) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            if (entry.getValue().cacheFile.length() > 0) {
                File file = new File(getCacheDir(), entry.getValue().cacheFile);
                // A dropped record that names no file, or whose file is already gone, is removed
                // silently and deleteListener is not told.
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }
}
