package com.mivorio.dev742675.app874712;

/** Told of every status change of an AudioCacheMap entry. */
public interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
