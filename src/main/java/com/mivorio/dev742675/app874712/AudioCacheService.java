/*
 * Keeps one in-memory audio cache map for the selected cache file and coordinates the separate
 * services that load it, save it, update other files' maps and download audio files into the
 * cache. Requests arrive through public methods or through `onStartCommand` actions. Work is
 * handed to those services by intent, and their results come back as local broadcasts to four
 * inner receivers. The receivers update the map, the pending-download set and the active-download
 * count, then re-broadcast outcomes to the rest of the app. Status changes stamp `lastChangeTime`
 * and a finished save copies `saveStartTime` into `lastSaveTime`; comparing the two decides
 * whether a save is needed. While downloads it counted are active the service runs in the
 * foreground with a progress notification, and when the count reaches zero it saves if dirty and
 * leaves the foreground.
 */
package com.mivorio.dev742675.app874712;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceHandle {

    /**
     * Assigned in `onCreate`. Every broadcast this class sends goes through it, so the
     * broadcasting methods and receivers assume `onCreate` has already run.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file whose entries live in `cacheMap`. It is empty until the first
     * `switchFile`. Downloads are tagged with it, and the receivers compare that tag against it to
     * decide where a result belongs.
     */
    private String currentFile = "";
    /**
     * A file whose load should begin once the running save ends, whether that save succeeds, is
     * cancelled or fails. It is reset to empty whenever `startLoader` or a LOADED result handles
     * that same name, so it is never loaded twice.
     */
    private String pendingFile = "";
    /**
     * File whose load is in flight. It makes `startLoader` drop repeated requests for that file,
     * and the loader receiver ignores CANCELLED and error results for any other name; it is reset
     * to empty when the load ends.
     */
    private String loadingFile;
    /**
     * File whose save is in flight. It is compared against every saver result so that results for
     * other files are ignored, and it is reset to empty when the save ends, in `onCreate` and in
     * `onDestroy`.
     */
    private String savingFile;
    /**
     * Stamped on every status change and after each accepted load or merge. `isCacheDirty`
     * compares it against `lastSaveTime`.
     */
    private long lastChangeTime;
    /**
     * Takes the value of `saveStartTime`, not the finish time, when a save completes. A change
     * made while the save was running therefore still counts as unsaved. For example, a save
     * starts at 1000, a status changes at 1500 and SAVED arrives at 2000: `lastSaveTime` becomes
     * 1000, which is below 1500, so the cache stays dirty.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Number of downloads started by `download()` that have not yet reported a final result. Each
     * final result for a counted download decrements it once, and it is clamped at zero. Reaching
     * zero triggers a save-if-dirty and drops the foreground notification.
     */
    private int activeDownloads;
    private CacheStatusCallback listener;
    /**
     * Source URIs with a download in flight. The set is created lazily and set back to null once
     * it empties, so null simply means no pending downloads.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's delete results into either a DELETED broadcast or an ERROR broadcast
     * carrying a formatted message naming the target path.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public void onDeleteResult(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };
    /**
     * The map every public accessor works on. It is replaced when switching or loading files and
     * set to null in `onDestroy`, which is why the accessors check for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Static, so it is shared by every instance of the service in the process, and created lazily
     * on the first registration. As a `ConcurrentHashMap` it rejects null keys and values, which
     * the guards in the two methods below keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Does nothing for a null or empty name. A null map removes the entry for that name; any other
     * map replaces whatever was registered before.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Starts a save of the current file's map only when there are unsaved changes. `startSaver`
     * still drops the request if that file is already being saved.
     */
    private void saveIfChanged() {
        if (isCacheDirty()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Records in this service's private preferences that the named file has been handled, under
     * the key "notfound_" plus the name. `mergeAndDelete` reads this key to skip that file later.
     * `apply` writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores null or empty names and null maps. The map is registered under the name before the
     * saver starts, so `getCacheMap(filename)` returns it while the save runs. The start time is
     * taken before launching, which is what makes changes made during the save keep the cache
     * dirty.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        // Only a repeat request for the same file is dropped. A request for a different file still
        // starts and overwrites `savingFile`, so the saver receiver then accepts only the newest
        // file's result.
        if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, unlike the loader, which uses a plain `startService`.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the name, an empty placeholder is registered, made current and
     * the loader is started. `currentFile` is set at once either way. The loader's LOADED result
     * for this name therefore matches `currentFile` and calls back here with merging on. If the
     * registry then holds a different map for the name, the changes made to the placeholder during
     * the load are merged into it.
     */
    private void switchToFile(String filename, boolean mergeOldValues) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // reuse the existing map, optionally merging the current values into it
            map.mapCallback = mapCallback;
            // The reused map is wired to this service's callbacks, because it may have been
            // created or last used elsewhere.
            map.statusCallback = statusCallback;
            if (mergeOldValues) {
                // Skips merging a map into itself, which happens when the registered map is
                // already the current one.
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * True when a status change or load happened after the start time of the last completed save.
     */
    private boolean isCacheDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set for an earlier download stay until they are
     * overwritten. The "audio_cache" channel id matches the channel that `onCreate` creates on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * These three setters forward to the current map and do nothing when there is no map.
     * `setFlag` sets the map's downloaded flag for the entry.
     */
    public final void setProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.CacheState newState) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, newState);
        }
    }

    public final void setFlag(String filename, boolean newValue) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(filename, newValue);
        }
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, so receivers cannot tell which file
     * or request failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike `broadcastError`, this carries both the message and the affected file or URI.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores null or empty names and a file already loading. The loader is started with a plain
     * `startService`.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // Clearing `pendingFile` here keeps the saver receiver from starting this same load again
        // when the running save ends.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Returns true when the URI is already downloading, when it is cached and its file exists, or
     * when a new download was started. It returns false when there is no map, the URI is null or
     * empty, or `CacheSettings` reports the cache unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Checked first so that a repeated request neither starts a second download nor increments
        // `activeDownloads` twice.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // check if file is already cached
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String to = cacheMap.getFilePath(fromUri);
                File f = new File(to);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", to);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isCacheAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Incremented before going to the foreground. Each counted download is decremented
                // once by a DOWNLOADED, CANCELLED or ERROR broadcast, or by an updater result for
                // a pending URI.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any missing parents before the downloader writes
                // into it.
                File path = new File(cacheMap.getDirectory());
                path.mkdirs();
                // The generated name is stored in the map first, so the TO_PATH read back from the
                // map just below refers to this new file.
                String to = cacheMap.createFilename(fromUri);
                cacheMap.setFilename(fromUri, to);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev742675.app874712.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file current at start time. When the result
                // arrives, the downloader receiver compares this tag with `currentFile` to choose
                // between updating the live map and handing the result to the updater service.
                intent.putExtra("com.mivorio.dev742675.app874712.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev742675.app874712.extra.OVERWRITE", overwrite);
                ArrayList<String> skippedTypes = new ArrayList<>();
                skippedTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev742675.app874712.extra.UNACCEPTABLE_MIME_TYPES", skippedTypes);
                startService(intent);
                // Recorded as pending only after the start succeeds in being requested, so
                // `isPendingDownload` blocks duplicates from here on.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(String from) {
        return (pendingDownloads != null) && (from != null) && pendingDownloads.contains(from);
    }

    /**
     * The name must not be null, because `length()` is called on it. The request is skipped when
     * the name was marked not found or is the current file. The loader's reply, flagged
     * MERGE_AND_DELETE, is handled in `AudioCacheLoaderReceiver`.
     */
    public final void mergeAndDelete(String filename) {
        // ask the loader to merge the file into the current map and delete it, unless it was already found missing
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!missing && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * There are three cases. If the name is already current, nothing happens. If no file is
     * current yet, the code switches with merging on, so entries gathered before any file was
     * chosen carry over. Otherwise the old map is registered and saved under its old name and the
     * switch happens without merging. For example, going from "a" to "b" saves "a", then reuses or
     * loads "b" unchanged.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    // same filename is already loaded
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // no current file yet, so keep the current values
                    switchToFile(filename, true);
                    return;
                }
                // Re-registering under the old name keeps the old map in the registry, so
                // switching back later reuses it instead of starting a load.
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // switch to new file but don't merge old values
            switchToFile(filename, false);
        }
    }

    /**
     * A download with overwrite and auto-play both off and no auto-play intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries send a cancel request; anything else is left alone. The
     * outcome arrives later as a CANCELLED broadcast to `FileDownloaderReceiver`, which updates
     * the status and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev742675.app874712.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev742675.app874712.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached entry, whether deletion was started, the file was already gone
     * or the path was empty. It returns false when the entry is not cached, the URI is empty,
     * there is no map or the cache is unavailable. Deletion runs in a `FileDeleteTask`, and its
     * result resets the entry or broadcasts an error.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // On success the downloaded flag is cleared and the status
                                    // goes back to READY, so the entry can be downloaded again.
                                    AudioCacheService.this.setFlag(fromUri, false);
                                    AudioCacheService.this.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    }
                    // file is already gone
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false; // not cached
    }

    /**
     * Returns `CacheItem.empty()` rather than null when there is no current map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns an empty string rather than null when there is no current map.
     */
    public final String getFilePath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(filename);
        }
        return "";
    }

    public final boolean isInCache(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    public final boolean hasItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.hasItem(filename);
        }
        return false;
    }

    /**
     * Each status change marks the cache dirty by stamping `lastChangeTime`, broadcasts
     * STATUS_CHANGE with the state's enum name and the key, and then forwards the change to
     * `listener` if one is set.
     */
    private CacheStatusCallback statusCallback = new CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev742675.app874712.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev742675.app874712.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new `ServiceBinder` wrapping this service is returned on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call `onRebind` when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen and has no badge, lights or vibration. It must exist before
        // `startForeground` posts the notification under its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);

        }

        // The field initializer has already made a map, so this only replaces a null map or the
        // shared `EMPTY` instance before attaching the status callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered only while its field is null, and the field is
        // cleared again in `onDestroy` when it is unregistered.
        if (downloaderReceiver == null) {
            // Handles the downloader's five actions; their results go to `FileDownloaderReceiver`.
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev742675.app874712.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing this on registration means no leftover in-flight save makes
                // `startSaver` drop a request.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise clears any leftover in-flight load so that `startLoader` is not
                // blocked.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev742675.app874712.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered before the final save. Because `savingFile` has just been
     * reset, `startSaver` will not drop the final save as a duplicate. Its SAVED result arrives
     * after the saver receiver is gone, so `lastSaveTime` is not updated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged(); // save final cache values
        // Detaching the callbacks stops the map, which may remain in the static registry, from
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.mapCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action, and START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY means the system does not restart the service by itself after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev742675.app874712.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev742675.app874712.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, `startSaver`
            // receives an empty or null name and ignores it.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless the cache is dirty; without it,
            // the save always starts.
            if (!onlyIfChanged || isCacheDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev742675.app874712.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
            // Uses the same fallback to the current file as SAVE_CACHE. `startLoader` ignores a
            // name that is still empty.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev742675.app874712.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev742675.app874712.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * `isCurrentFile` is true when the download was tagged with the cache file that is still
     * current. Each branch acts on the live map only if the download belongs to the current file
     * or the current map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.mivorio.dev742675.app874712.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only URIs that the current file or map knows about get a DOWNLOADING status
                    // and a re-broadcast. Re-adding an already pending URI has no effect.
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent update = new Intent();
                        update.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.DOWNLOADING");
                        update.addCategory(Intent.CATEGORY_DEFAULT);
                        update.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", fromUri);
                        update.putExtra("com.mivorio.dev742675.app874712.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(update);
                    }
                }
            }
            // The DOWNLOADING branch has no return, but the action cannot match here as well, so
            // control simply passes on.
            if ("com.mivorio.dev742675.app874712.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The auto-play intent is sent only after the entry is marked downloaded.
                        // If its sender has cancelled it, the send fails and is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because after
                        // removal `isPendingDownload` would return false and the counter would not
                        // be decremented.
                        boolean hadActive = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (hadActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the progress notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for a download tagged with a different cache file even when the current
                    // map also has the URI. The updater service gets the original extras plus the
                    // file, key and path, so the map of the file that started the download is
                    // updated. Its SAVED reply is handled by `AudioCacheUpdaterReceiver`.
                    if (!isCurrentFile) {
                        // a background download has completed
                        // if this isn't the current file, update it in the cache map
                        String toPath = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // update it using a service
                            Intent update = new Intent("com.mivorio.dev742675.app874712.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra("com.mivorio.dev742675.app874712.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.mivorio.dev742675.app874712.extra.KEY", fromUri);
                            update.putExtra("com.mivorio.dev742675.app874712.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
                return;
            }
            // Shows the file part of TO_PATH, after the last '/' or, failing that, the last '\'.
            // For example, "/cache/audio/track.mp3" becomes "track.mp3", and a path with neither
            // separator is shown whole.
            if ("com.mivorio.dev742675.app874712.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        long current = intent.getLongExtra("com.mivorio.dev742675.app874712.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev742675.app874712.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.TO_PATH");
                        String filePart = "";
                        if (toPath != null) {
                            int ix = toPath.lastIndexOf('/');
                            if (ix < 0) {
                                ix = toPath.lastIndexOf('\\');
                            }
                            filePart = ix >= 0 ? toPath.substring(ix + 1) : toPath;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) total, (int) current, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // The status becomes CANCELLED only for URIs the current map or file knows about. The
            // counter is decremented only for counted downloads, which are the current file's
            // downloads or those still pending.
            if ("com.mivorio.dev742675.app874712.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri) || isPendingDownload(fromUri)) {
                        if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Follows the same split as CANCELLED, but the status becomes ERROR and an error
            // broadcast is sent to the app.
            if ("com.mivorio.dev742675.app874712.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri) || isPendingDownload(fromUri)) {
                        if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        }
                        // A message from the downloader is re-broadcast without a FILE extra;
                        // without a message, the generic error is sent instead.
                        String message = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Results naming a file other than `savingFile` are ignored. Each accepted result, whether
     * SAVED, CANCELLED or ERROR, clears `savingFile` and then starts any load queued in
     * `pendingFile`.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the save's start time so that changes made while saving keep the cache
                    // dirty; see `lastSaveTime`.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev742675.app874712.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev742675.app874712.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev742675.app874712.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev742675.app874712.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. Those flagged MERGE_AND_DELETE come from `mergeAndDelete`; the
     * others come from `startLoader`.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The loaded map for the other file is taken from the registry, the current
                    // values are merged into it, and it becomes the current map, registered under
                    // `currentFile`. The other file's stream file is then deleted in the
                    // background with its result ignored. The file is marked not found and dropped
                    // from the registry, so its entries live on only under the current name.
                    if (intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // use the loaded map and delete the cached file.
                                map.mapCallback = mapCallback;
                                map.statusCallback = statusCallback;
                                if (map != cacheMap && cacheMap != null) {
                                    // merge the current cache values
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFile, cacheMap);
                                File f = getFileStreamPath(filename);
                                final String to = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    }).execute(to);
                                }
                                // after deleting the file remember that the file wasn't found
                                // don't try to merge and delete again
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        // A successful merge counts as a change, so the combined map is saved the
                        // next time a save-if-dirty runs.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result is used only for the file that is still current; a
                        // result for a file switched away from is ignored. Calling `switchToFile`
                        // with merging on adopts the registered map and keeps changes made to the
                        // placeholder.
                        if (filename.equals(currentFile)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // For a merge-and-delete request, a missing file is only marked, so it is not
            // requested again. For a normal load of the file in flight, it is reported as an error
            // and the placeholder map stays in use.
            if ("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.MERGE_AND_DELETE", false)) {
                    // remember the missing file so it isn't merged again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev742675.app874712.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.FILENAME");
                // Errors from merge-and-delete requests are not reported, and other errors count
                // only for the file in flight.
                if (!intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from the updater service started for downloads tagged with a non-current
     * cache file. Replies are keyed by KEY, the source URI. Each one settles a pending URI the
     * same way a downloader result does, decrementing the counter and stopping the foreground at
     * zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;
            if ("com.mivorio.dev742675.app874712.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.PATH");
                    // Auto-play is decided by the AUTOPLAY extras read from the updater's
                    // broadcast, and a cancelled intent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast whether or not the URI was pending; only pending
                    // URIs decrement `activeDownloads`.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // CANCELLED and ERROR broadcast nothing to the app; they only settle the pending URI
            // and the counter.
            if ("com.mivorio.dev742675.app874712.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev742675.app874712.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

}
