/*
 * Worker service that loads one saved audio cache file per request and reports the outcome by
 * local broadcast. onHandleIntent calls read, passes the resulting map to
 * AudioCacheService.registerCacheMap, and uses the outcome as the last segment of the broadcast
 * action. A map is registered only when the whole file was read, so a missing or broken file
 * registers nothing.
 */
package com.mivorio.dev742675.app874712;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME (in the app's files directory) into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
        // Only the catch blocks replace LOADED, and the broadcast is sent after success as well as
        // after either caught failure.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
        // MERGE_AND_DELETE is false when the request lacks it.
        broadcast.putExtra("com.mivorio.dev742675.app874712.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads a file written by AudioCacheSaver.write. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The first int is the entry count, and a count of 0 or less gives an empty map; the
            // fields below must be read in the same order that AudioCacheSaver.write writes them.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a name the enum lacks, and that is
                // not an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            // Closing in finally also runs when a read throws, for example an EOFException from a
            // truncated file, which onHandleIntent reports as ERROR.
            in.close();
        }
        return map;
    }
}
