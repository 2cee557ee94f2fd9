package com.mivorio.dev742675.app874712;

import android.os.Environment;

/**
 * The audio cache lives on external storage (AudioCacheMap.getDirectory): cached files can be
 * played while that storage is readable, and files can be downloaded or deleted while it is
 * writable.
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return isCacheAvailable();
    }
}
