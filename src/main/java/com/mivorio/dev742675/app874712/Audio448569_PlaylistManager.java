/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and AudioService callbacks. The working
 * playlist lives in a static field. LOAD fills it, EXPAND reads it and replaces it with the
 * expanded copy, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or
 * setLoadedPlaylist. Every status change is kept both in a volatile field and in shared
 * preferences, which lets static helpers such as readStatus answer from any context. CANCEL is
 * handled in onStartCommand on the main thread, which flags the loader and expander that the
 * worker thread checks once its current step returns.
 */
package com.mivorio.dev742675.app874712;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448569_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that the worker thread is using. Each load or save replaces the loader, and
     * each expansion replaces the expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL sets this, it stays true for this service instance, and both LOAD and EXPAND
     * check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so that it outlives the service instance. Receivers read it through getLoadedPlaylist
     * after the loaded or expanded broadcast.
     */
    private static Playlist loadedPlaylist;

    public Audio448569_PlaylistManager() {
        super("Audio448569_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the freshness check so any
     * readable playlist file is accepted. A LOAD intent without that extra defaults to one day
     * instead.
     */
    static Intent createLoadIntent(Context context,
                                   String url) {
        Intent loadIntent = new Intent("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.action.LOAD"
                                     , null, context, Audio448569_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", url);
        loadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , 0L);
        return loadIntent;
    }

    /**
     * Returns the parsed playlist only when loading succeeds and the file is fresh enough.
     * Otherwise it returns null, and the status tells why: STALE, NOT_FOUND or ERROR_LOADING, or
     * unchanged when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // Example: with maxAge 86,400,000 and a stored timestamp 90,000,000 ms before now,
                // the age is over the limit, so the status becomes STALE and null is returned. A
                // timestamp later than now gives a negative age, which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // a non-positive maxAge disables the age check
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works without a running service, and
     * returns UNKNOWN when nothing is saved. The stored string is an enum name, which valueOf
     * parses back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev742675.app874712.Audio448569.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS"
                    , PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Prefix shared by every action and broadcast string in this class. The extra keys start
     * differently, without the Audio448569 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves through a loader built around the given playlist, then broadcasts PLAYLIST_SAVED with
     * the file name. A null playlist, or a null or empty name, is rejected with ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String intentFilename) {
        if (playlist == null || intentFilename == null || "".equals(intentFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(intentFilename, null);
            return;
        }
        // SAVING is set before the write starts, so onDestroy will not mark this loader cancelled
        // in the middle of a save.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, intentFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev742675.app874712.Audio448569" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME"
                                         , intentFilename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(intentFilename, null);
        }
    }

    /**
     * Updates the in-memory status and writes it with commit, which stores synchronously, so
     * readStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev742675.app874712.Audio448569.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so setStatus must be called first. The file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String intentFilename, String id) {
        Intent errBroadcast = new Intent();
        errBroadcast.setAction("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.broadcast.ERROR");
        errBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errBroadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS"
                                     , status.name());
        if (intentFilename != null) {
            errBroadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME"
                                         , intentFilename);
        }
        if (id != null) {
            errBroadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(errBroadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers go by the persisted status, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before any intent reaches
        // onHandleIntent, so it is set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone. Only a loading loader that is pending or running is
        // marked cancelled, and the worker then sees this through isCancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for one intent at a time, in arrival order, so a SAVE queued
        // after an EXPAND sees the expanded playlist.
        Playlist playlist;
        Intent broadcast;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the file name is checked, so isLoadingOrExpanding turns
            // true as soon as the request starts.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
            // Without this extra the limit is 24 h, that is 24*60*60*1000 = 86,400,000 ms. Intents
            // from createLoadIntent carry 0 and skip the check.
            long maxAge = intent.getLongExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS"
                                             , 24L * 60L * 60L * 1000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAge);
            // Cancellation counts whether it comes through the flag, the loader, or an expander
            // kept from an earlier expansion in this instance, and it wins over any playlist that
            // was read.
            if (cancelled || (loader != null && loader.isCancelled()
                    || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev742675.app874712.Audio448569" +
                            ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getLoadedPlaylist gets this playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME"
                                                 , fileName);
                    broadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID"
                                                 , playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev742675.app874712.Audio448569" +
                        ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                broadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME"
                                             , fileName);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if ("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever playlist the last LOAD, EXPAND or setLoadedPlaylist left behind.
            // With none, the request fails with ERROR_EXPANDING and neither a file name nor an id.
            playlist = loadedPlaylist;
            String playlistId = "", fileName = "";
            boolean saveAfterExpanding = false;
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = playlist.id;
                filesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID"
                                              , 0);
                titlesResId = intent.getIntExtra(
                        "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra(
                        "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
                // Saving needs a non-empty name and the SAVE_AFTER_EXPANDING extra set to true. A
                // null file name passes this test, and savePlaylist later rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(
                        "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the source playlist's id, title and metadata. Its tracks
                    // come from the four string arrays named by the intent's resource ids.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] trackFiles = resources.getStringArray(filesResId);
                        String[] trackTitles = resources.getStringArray(titlesResId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.artist = playlist.artist;
                        expander.imageUrl = playlist.imageUrl;
                        expander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = expander.expand(trackFiles, trackTitles
                                                        , trackDescriptions, trackTypes).build();
                    }
                }
            }

            // A CANCEL that arrives during expand reaches here through expander.cancel(), and the
            // result is dropped even if one was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev742675.app874712.Audio448569" +
                            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded copy replaces the loaded playlist before the broadcast, so a
                    // later EXPAND or SAVE works on it.
                    loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID"
                            , expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // Saving runs after EXPANDED is broadcast and moves the status on to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            playlist = loadedPlaylist;
            String intentFilename = intent.getStringExtra(
                    "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, intentFilename);
        } else if ("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel command will be handled by onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev742675.app874712.Audio448569.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
