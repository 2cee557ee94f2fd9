/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on action names built from ACTION_PREFIX
 * to loadPlaylist, the expander branch or savePlaylist. A loaded or expanded playlist replaces the
 * static currentPlaylist, and EXPAND and SAVE requests read it, so they need a playlist already
 * set by a LOAD or by setCurrentPlaylist. Each step records a PlaylistStatus in both the status
 * field and shared preferences, so readStatus and the is... helpers can check progress from any
 * ContextWrapper. A CANCEL intent is handled in onStartCommand, which flags the loader and
 * expander so the worker stops at its next check.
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

/**
 * An intent service that takes care of loading and saving Playlists. Optionally
 * the Playlist can be in a format that must be expanded into the
 * conventional Playlist format.
 */
public class Audio448532_PlaylistManager extends IntentService {

    // Prefix of the actions and broadcasts
    private static final String ACTION_PREFIX = "com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.";

    // Prefix of the extras
    private static final String ACTION_PREFIX_ACTUAL = "com.mivorio.dev742675.app874712.PlaylistManager.";

    /**
     * Name of the private preferences file that keeps the last status, so the service and
     * readStatus callers share it.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev742675.app874712.Audio448532.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    // Default maximum age of a loaded playlist: one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Resource ID used when an extra is missing
    private static final int NO_ID = 0;

    private static Playlist currentPlaylist = null;

    /**
     * Action and broadcast names start with this prefix, but extras use ACTION_PREFIX_ACTUAL,
     * which lacks the Audio448532 segment, so receivers must read extras with the shorter prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds a LOAD request for this service with the max age set to 0. loadPlaylist treats 0 as
     * never stale, so the one-day default applies only to intents that leave the extra out.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio448532_PlaylistManager.class);
        intent.putExtra(ACTION_PREFIX_ACTUAL + "extra.FILENAME", filename);
        intent.putExtra(ACTION_PREFIX_ACTUAL + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Wraps the playlist in a PlaylistLoader, saves it, then records SAVED and broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a null or empty filename, or an
     * IOException records ERROR_SAVING and broadcasts ERROR instead. Because the status is SAVING
     * while loader.save runs, onDestroy does not cancel this loader.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

            // Bail if can't save playlist or filename
            if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVING);

            // Start real file saving
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(ACTION_PREFIX_ACTUAL + "extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    /**
     * Loads the file, rejects it if too old, then reads the Playlist and gives it to AudioService
     * before returning it. Returns null on cancel, failure, staleness, a missing file or an
     * IOException. A cancelled or failed loader leaves the status at LOADING, and the other cases
     * set their own status, which the caller sends in its NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Start loading right away
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }

        try {
            // The clock is read before loading, so time spent inside load does not count toward
            // the age.
            long loadTime = System.currentTimeMillis();
            loader.load(this, filename);

            // Bail if cancelled or failed
            if ((true == loader.isCancelled()) || (true == loader.hasFailed())) {
                return null;
            }

            // Age is the load start time minus the file's timestamp. Example: maxAge 86400000 and
            // a timestamp 90000000 ms older than loadTime gives age 90000000 > 86400000, so STALE.
            // A negative age, from a timestamp in the future, is also stale, and a maxAge of 0 or
            // less skips the check.
            loadTime = loadTime - loader.timestamp;
            if ((maxAgeInMilliseconds > 0L) && ((0L > loadTime) || (maxAgeInMilliseconds < loadTime))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before the caller makes it current and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This catch comes ahead of IOException because FileNotFoundException is its subclass,
            // so a missing file becomes NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored and returns UNKNOWN when nothing is stored. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((null != sharedPreferences) && (sharedPreferences.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager
    broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio448532_PlaylistManager() {
        super("Audio448532_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, since every send goes through this manager and its
        // broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, so a save is not cut
     * short, and cancels a running or pending expander in every case.
     */
    @Override
    public void onDestroy() {
        // Tell any currently executing loader to cancel, unless it is saving
        if ((PlaylistStatus.SAVING != status) &&
                (null != loader) &&
                ((true == loader.isRunning()) || (true == loader.isPending()))) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }
        // Tell any currently executing expander to cancel
        if ((null != expander) &&
                ((true == expander.isRunning()) || (true == expander.isPending()))) {

            expander.cancel();
        }

        // Tell super about dying
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, in arrival order; actions that match no
     * branch are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Load a playlist if we were given the URL and maxAgeInMilliseconds
        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            // Assume loading for now
            setStatus(PlaylistStatus.LOADING);

            String playlistURL =
                    intent.getStringExtra(ACTION_PREFIX_ACTUAL + "extra.FILENAME");
            // A missing max age falls back to one day; createLoadIntent always sends 0 instead.
            long maxAgeInMilliseconds =
                    intent.getLongExtra(ACTION_PREFIX_ACTUAL + "extra.MAX_AGE_MILLISECS",
                            DEFAULT_MAX_AGE_MILLISECS);

            // Bail now if no filename
            if ((null == playlistURL) || ("".equals(playlistURL))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistURL, null);
                return;
            }

            // Load the playlist
            Playlist loadedPlaylist = loadPlaylist(playlistURL, maxAgeInMilliseconds);
            // Checked after loadPlaylist returns, so a CANCEL that arrives during the load
            // overwrites whatever status loadPlaylist set with CANCELLED_LOADING.
            if ((true == cancelled) || // bail if cancelled
                    ((null != loader) && (true == loader.isCancelled())) || // bail if loader cancelled
                    ((null != expander) && (true == expander.isCancelled()))) { // bail if expander cancelled

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistURL, null);
                return;

            }
            // The status sent here is whatever loadPlaylist left, for example STALE or NOT_FOUND,
            // or still LOADING if the loader failed.
            if (loadedPlaylist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", playlistURL);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers in this process can read it through
                // getCurrentPlaylist, and later EXPAND and SAVE requests work on it.
                this.setCurrentPlaylist(loadedPlaylist);
                loadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", playlistURL);
                loadedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            return;

            // Expand a playlist... assume one is loaded (current)
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            Playlist expandingPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);

            // Bail now if nothing to do
            Playlist currentPlaylist = getCurrentPlaylist();
            // Without a current playlist there is neither a filename nor an ID to report, so the
            // error broadcast carries only the status.
            if (null == currentPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            }
            String playlistID = currentPlaylist.id;

            // Resource IDs of the track data
            int filesResID = intent.getIntExtra(ACTION_PREFIX_ACTUAL + "extra.FILES_RES_ID", NO_ID);
            int titlesResID = intent.getIntExtra(ACTION_PREFIX_ACTUAL + "extra.TITLES_RES_ID", NO_ID);
            int descriptionsResID = intent.getIntExtra(ACTION_PREFIX_ACTUAL + "extra.DESCRIPTIONS_RES_ID", NO_ID);
            int trackTypesResID = intent.getIntExtra(ACTION_PREFIX_ACTUAL + "extra.TRACK_TYPES_RES_ID", NO_ID);
            String filename = intent.getStringExtra(ACTION_PREFIX_ACTUAL + "extra.FILENAME");
            // A save is requested only when the filename is not empty and SAVE_AFTER_EXPANDING is
            // true.
            boolean saveAfterExpanding =
                    ("".equals(filename) == false) &&
                            intent.getBooleanExtra(ACTION_PREFIX_ACTUAL + "extra.SAVE_AFTER_EXPANDING", false);

            // Report if cancelled
            if (true == cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;

            } else if (null != currentPlaylist) {

                // Get resources
                Resources resources = getResources();
                if (null != resources) {

                    // Setup the expander using the playlist we were given
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                    if (null != expander) {

                        // Set the resource data
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                        // Copy the playlist's settings to the expander
                        expander.description = currentPlaylist.description;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.author = currentPlaylist.author;
                        expander.artist = currentPlaylist.artist;
                        expander.ownerClassName = currentPlaylist.ownerClassName;

                        // The expander, built from the current playlist's id and title, takes the
                        // four string arrays and build returns the new Playlist.
                        expandingPlaylist =
                                expander.
                                        expand(files, titles, descriptions, trackTypes).

                                        build();
                    }
                }
            }

            // Bail if the expander was cancelled
            if ((null != expander) && (true == (expander.isCancelled()))) {
                // Cancellation takes priority over the result, so even a built playlist is dropped
                // here.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            // Show expanding playlist
            if (expandingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist before the current playlist is
                // replaced below.
                AudioService.onPlaylistExpanded(expandingPlaylist);
                if (null != expandingPlaylist) {

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    this.
                            setCurrentPlaylist(expandingPlaylist);
                    expandedIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", expandingPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // If we should save, then save
                if (true == saveAfterExpanding) {
                    // Saves the expanded playlist, which is now also the current one, and moves
                    // the status through SAVING to SAVED or ERROR_SAVING.
                    savePlaylist(expandingPlaylist, filename);
                }
            }
            return;

            // Saving currentPlaylist with the filename given in the intent
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            // SAVING is recorded before savePlaylist runs its checks, so from here on onDestroy
            // leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlistToSave = getCurrentPlaylist();
            String filename =
                    intent.getStringExtra(ACTION_PREFIX_ACTUAL + "extra.FILENAME");
            savePlaylist(playlistToSave, filename);

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled. The CANCEL intent is still passed to
     * super and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // We are cancelling
        if ((null != intent) &&
                ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction()))) {

            cancelled = true;

            // Tell any currently executing loader to cancel
            if (null != loader) {

                // Writes the loader's state directly; the worker sees it through
                // loader.isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Tell any currently executing expander to cancel
            if (null != expander) {

                expander.cancel();

            }
            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts ERROR with the current status name. Filename and playlist ID are added only when
     * not null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ACTION_PREFIX_ACTUAL + "extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra(ACTION_PREFIX_ACTUAL + "extra.FILENAME", filename);
        }
        if (null != playlistID) {
            intent.putExtra(ACTION_PREFIX_ACTUAL + "extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field that broadcastError and onDestroy read, then stores the name with commit,
     * which writes on the calling thread before returning, so readStatus elsewhere sees the new
     * value right away.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences shared =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != shared) {
            SharedPreferences.Editor sharedEdit = shared.edit();
            if (null != sharedEdit) {
                sharedEdit.putString(STATUS_KEY, newStatus.name());
                sharedEdit.commit();
            }
        }
    }

}
