/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action in onHandleIntent. Each step records progress through
 * setStatus, which keeps the status in a field and also commits it to private shared preferences,
 * so the static getStatus helpers can read it from any ContextWrapper. The loaded or expanded
 * playlist is kept in the static currentPlaylist, so expand and save requests work on whatever the
 * last load, expand or setCurrentPlaylist left there; when it is null they end in an error status.
 * Results go out as local broadcasts, and errors carry the status name. A cancel intent is caught
 * in onStartCommand, before it is queued, so it can reach a loader or expander that is already
 * running.
 */
package com.mivorio.dev742675.app874712;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448576_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Extras use their own prefix, which differs from the action prefix, so extra keys and action
     * strings never share a namespace.
     */
    public static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    public static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Preference file and key where setStatus stores the status name; getStatus reads it back with
     * PlaylistStatus.valueOf, so the stored text must be an enum constant name, or valueOf throws.
     */
    static final String PREFERENCE = "com.mivorio.dev742675.app874712.Audio448576.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which the platform destroys once its
     * queue is empty; later EXPAND and SAVE intents read it from here.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.mivorio.dev742675.app874712.Audio448576.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.mivorio.dev742675.app874712.PlaylistManager.extra.";
    }

    public Audio448576_PlaylistManager() {
        super("Audio448576_PlaylistManager");
    }

    /**
     * Reads the persisted status instead of the field, so callers without a service instance can
     * query it; it returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCE,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts for both this check and isSavingOrExpanding, so a status of EXPANDING makes
     * both return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return  (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return  (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, the loader is not marked cancelled, so the write can finish; the
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status == PlaylistStatus.SAVING) {
            // Don't cancel the saving of a playlist
        } else {
            if (playlistLoader != null &&
                    (playlistLoader.isRunning() ||
                            playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                        playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which accepts any maxAgeMillis
     * of 0 or less.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio448576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return  intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                // mid-load wins even when a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist leaves status as STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the loader reported failure; the broadcast carries that name.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied into a local first, so this expansion works on one playlist
                // even if currentPlaylist is replaced meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist playlist = null;
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that doesn't exist, so all four
                    // extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than ""; a null filename
                    // gets past this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion begins ends the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the loaded playlist's id, title and
                            // metadata, so only the track lists come from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.artist = loadedPlaylist.artist;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
                                playlist = playlistExpander.expand(fileNames,
                                        titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Cancellation is tested before success, so a playlist built while a cancel
                    // came in is dropped and reported as CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING, overwriting EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Shared by SAVE and by expand-then-save; when input is rejected, the error broadcast carries
     * the filename, if there is one, but no playlist id.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistLoader thisLoader = new Playlist.PlaylistLoader(playlist);
        // The loader is kept in the field so onStartCommand and onDestroy can reach it; onDestroy
        // leaves it alone while status is SAVING.
        playlistLoader = thisLoader;
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null for every outcome except a fresh, uncancelled, successful load, and sets the
     * matching status; AudioService is told only about fresh playlists.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader thisLoader = playlistLoader;
        if (thisLoader == null) {
            return playlist;
        }

        long startTime;
        try {
            startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // The age is now minus the loader's timestamp. With the one-day limit of 86,400,000, a
            // file dated 2 hours ago has age 7,200,000 and is FRESH; one dated 25 hours ago has
            // age 90,000,000 and is STALE; a timestamp ahead of now gives a negative age, which is
            // also STALE unless maxAgeMillis is 0 or less.
            long loadTime = startTime - playlistLoader.timestamp;
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // A playlist older than maxAgeMillis, or dated in the future, is stale
                if (!(maxAgeMillis <= 0 || (loadTime >= 0 && loadTime <= maxAgeMillis))) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * This runs on the main thread before the intent is queued, which is the only way a cancel can
     * reach a load or expansion already running on the worker thread; the queued cancel intent
     * itself does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Filename and playlist id are added only when non-null, so a receiver can tell which request
     * failed by which extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is stored before the following broadcast is
     * sent, and getStatus callers reacting to it read the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCE,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
