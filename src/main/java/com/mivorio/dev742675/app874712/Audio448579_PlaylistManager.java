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

/**
 * IntentService that loads, expands and saves one playlist per queued Intent on its single worker
 * thread. Each step writes its status to shared preferences and reports by local broadcast.
 */
public class Audio448579_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy() on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand() and never cleared, so any LOAD or EXPAND still
     * queued on this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist() and
     * setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audio448579_PlaylistManager() {
        super("Audio448579_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager= LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading in progress.
        if (status != PlaylistStatus.SAVING ) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel expansion in progress.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent carries no action, so there is nothing to do.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Loading playlist content.
            setStatus(PlaylistStatus.LOADING);
            final String filename= intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            final long maxAgeMillis= intent.getLongExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // Check for null or empty filename.
            if (filename == null || "".equals(filename)) {
                // broadcastError() leaves out a null filename, so the ERROR broadcast may carry
                // only the status.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from file.
            final Playlist playlist= loadPlaylist(filename, maxAgeMillis);

            // Exit now if we've been cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast loaded or not loaded, as appropriate.
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                // Send the status explaining why the playlist was not loaded.
                final Intent notLoadedIntent= new Intent();
                notLoadedIntent.setAction("com.mivorio.dev742675.app874712.Audio448579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            // Expanding metadata.
            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local so the expansion works on one playlist even if the static
            // field is replaced meanwhile.
            final Playlist originalPlaylist= currentPlaylist;
            if (originalPlaylist == null) {
                // Nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expanding because broadcastExpanded() replaces currentPlaylist with
            // the expanded one.
            final String originalPlaylistId= originalPlaylist.id;

            final String expandedFileName= intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
            // A missing (null) filename still allows the flag; savePlaylist() then rejects it and
            // broadcasts ERROR_SAVING.
            final boolean saveAfterExpand= !"".equals(expandedFileName) && intent.getBooleanExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Playlist expandedPlaylist= finishExpandPlaylist(originalPlaylist, intent);

            if (expander != null && expander.isCancelled()) {
                // Expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the expanded playlist, and runs before the PLAYLIST_EXPANDED broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast playlist expanded.
                broadcastExpanded(expandedPlaylist);

                // Save the expanded playlist if requested.
                if (saveAfterExpand) {
                    // Saving moves status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expandedPlaylist, expandedFileName);
                }
            } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // Saving playlist.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist= currentPlaylist;
            final String filename= intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
            // A null current playlist or missing filename ends in ERROR_SAVING inside
            // savePlaylist().
            savePlaylist(playlist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // Nothing to do here; onStartCommand() handles cancellation.
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent() is still busy with
     * earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL Intents are handled here directly instead of being
        // queued for onHandleIntent().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Loading or expansion cancelled...
            cancelled= true;
            // Stop any loading in progress.
            if (loader != null) {
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Stop any expansion in progress.
            if (expander != null) {
                expander.cancel();
            }

            // Stop the service.
            stopSelf();
        }

        // The cancel Intent is still queued as well; onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles action ACTION_LOAD.
     *
     * @param fileName The name of the playlist file to load.
     * @param maxAgeMillis Loaded playlist will be considered STALE if it is more than maxAgeMillis old.
     * @return The Playlist or null if it can't be loaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Create a loader to load the playlist.
        loader= new Playlist.PlaylistLoader();
        if (loader == null) return null;

        Playlist playlist= null;

        // Load the playlist from file if there is one.
        try {
            // Taken before loading so the time spent reading the file does not count towards the
            // playlist's age.
            final long nowMillis= System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                // Load canceled or stopped due to an error; nothing to do.
            } else {
                // See if the loaded playlist is STALE or FRESH.
                final long ageMillis= nowMillis - loader.timestamp;
                // maxAgeMillis of 0 or less turns the check off. Example: now 100000, timestamp
                // 40000 gives an age of 60000, fresh under the one-day default; a timestamp later
                // than now counts as stale. A stale playlist is not converted and null is
                // returned.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist= loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Report that we've not found the playlist.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Expands the given playlist using the string array resources named in the intent.
     *
     * @param playlist The loaded playlist to be expanded.
     * @param intent The request holding the resource ids of the files, titles, descriptions and track types.
     * @return The expanded playlist or null on error or cancellation.
     */
    private Playlist finishExpandPlaylist(final Playlist playlist, final Intent intent) {
        Playlist expandedPlaylist= null;

        // Get parameters from the request.
        final int filesResId= intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId= intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId= intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId= intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        if (cancelled) {
            // Expansion cancelled before it could be started.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {
            final Resources res= this.getResources();
            if (res != null) {
                expander= new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // Read the playlist contents from the application resources.
                    final String[] filesArray= res.getStringArray(filesResId);
                    final String[] titlesArray = res.getStringArray(titlesResId);
                    final String[] descriptionsArray= res.getStringArray(descriptionsResId);
                    final String[] trackTypesArray= res.getStringArray(trackTypesResId);

                    // Carry forward details from the original playlist.
                    expander.artist= playlist.artist;
                    expander.description= playlist.description;
                    expander.imageUrl= playlist.imageUrl;
                    expander.author= playlist.author;
                    expander.ownerClassName= playlist.ownerClassName;

                    expandedPlaylist= expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                }
            }
        }

        return expandedPlaylist;
    }


    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // Nothing to save or no filename provided.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load loader, so onDestroy() and a cancel act on this save.
        loader= new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            // Save the playlist.
            loader.save(this, fileName);
            // Stored before the broadcast so receivers that call readStatus() see SAVED.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast playlist saved.
            final Intent savedIntent= new Intent();
            savedIntent.setAction("com.mivorio.dev742675.app874712.Audio448579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Send the Intent for ACTION_PLAYLIST_LOADED.
     *
     * @param playlist The playlist that was loaded.
     * @param fileName The file the playlist was loaded from.
     */
    private void broadcastLoaded(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            // Create the Intent.
            final Intent loadedIntent= new Intent();
            loadedIntent.setAction("com.mivorio.dev742675.app874712.Audio448579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember it as the current playlist.
            currentPlaylist= playlist;

            // Add the filename and playlist id to the Intent
            loadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            // Send the intent.
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Send the Intent for ACTION_PLAYLIST_EXPANDED.
     *
     * @param playlist The playlist that was expanded.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            // Create the Intent.
            final Intent expandedIntent= new Intent();
            expandedIntent.setAction("com.mivorio.dev742675.app874712.Audio448579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Remember it as the current playlist.
            currentPlaylist= playlist;

            // Add the playlist id to the Intent
            expandedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            // Send the intent.
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Broadcasts Intent ACTION_ERROR.
     *
     * @param fileName The file name of the playlist if available, otherwise null.
     * @param playlistId The playlist id if available, otherwise null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        // Create the Intent.
        final Intent errorIntent= new Intent();
        errorIntent.setAction("com.mivorio.dev742675.app874712.Audio448579.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the status, the filename if provided and the playlist id if provided.
        errorIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // Send the intent.
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns true if the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status= readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status= readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field and the stored copy together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status= status;

        final SharedPreferences prefs= getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the value is stored before any broadcast that
                // follows.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status= PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs= context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored name must match a PlaylistStatus constant, otherwise valueOf() throws
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist= playlist;
    }

    private static final String PACKAGE_NAME= "com.mivorio.dev742675.app874712.Audio448579.PlaylistManager";
    private static final String SHARED_PREFS_NAME= PACKAGE_NAME;
    private static final String ACTION_LOAD= PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND= PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE= PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL= PACKAGE_NAME + ".action.CANCEL";

    /**
     * Prefix of the action names only; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + ".";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio448579_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
        // Age 0 disables the stale check, so this load never reports STALE; without the extra the
        // limit would be one day.
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
}
