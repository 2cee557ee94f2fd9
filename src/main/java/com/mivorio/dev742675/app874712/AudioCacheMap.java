package com.mivorio.dev742675.app874712;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: source URI -> CacheItem. Each change of an entry's status is
 * reported to statusCallback. The cached files themselves lie in getDirectory(). AudioCacheLoader
 * and AudioCacheSaver read and write the entries.
 */
public class AudioCacheMap {

    /** A placeholder that AudioCacheService replaces before it sets a callback. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapCallback mapCallback;
    public CacheStatusCallback statusCallback;
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public interface MapCallback {
        void onDeleteResult(String from, String to, boolean success);
    }

    public AudioCacheMap(MapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtainItem(key);
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    /** Null when there is no entry for the key. */
    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : null;
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    public void setFilename(String key, String filename) {
        obtainItem(key).fileName = filename;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    /**
     * The key is an entry's URI, or a CacheItem.fileName as the screens pass it. Returns "" for an
     * entry without a file.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    /** For example "http://host/media/song.mp3" gives "1a2b3c4d_song.mp3". */
    public String createFilename(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /** The other map's entries are added, replacing entries with the same key. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }
}
