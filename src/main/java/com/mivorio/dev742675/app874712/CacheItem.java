package com.mivorio.dev742675.app874712;

/**
 * The audio cache's record of one source URI: its status, the name of its file in the cache
 * directory, whether that file is downloaded, and the stored playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
