/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * announcing each outcome as a local broadcast and writing a status name to private shared
 * preferences, which the static is...() helpers read from other components. Loading reads a file
 * through Playlist.PlaylistLoader, rejects it as stale when too old, and makes the result the
 * shared static current playlist. Expanding builds a new playlist from four string-array resources
 * with Playlist.PlaylistExpander, copying metadata from the current playlist, and can save it
 * afterwards; saving writes the current playlist. Expand and save both read the static current
 * playlist, so setCurrentPlaylist or a successful load must come first. Cancel requests skip the
 * queue in onStartCommand, flag the running loader or expander and stop the service.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.<br>
 * <strong>NOTE:</strong> Make sure to call static method {@link #setCurrentPlaylist(Playlist)} before starting to expand or save the playlist!<p>
 * Results are sent as local broadcasts ({@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED},
 * {@link #BROADCAST_PLAYLIST_EXPANDED}, {@link #BROADCAST_PLAYLIST_SAVED} and {@link #BROADCAST_ERROR}).
 */
public class Audio448571_PlaylistManager extends IntentService {
    // Playlist shared with the callers; expanding and saving work on this playlist
    private static Playlist currentPlaylist = null;

    /**
     * Preferences file that holds only the last status name under PREFS_STATUS, so the status can
     * be read without a running service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev742675.app874712.Audio448571.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * createLoadIntent sets this to 0, which turns the age check off; a load intent without this
     * extra gets one day (86400000 ms) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLSECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast and action names share getActionPrefix(); it returns a constant, so calling it
     * from these static initializers is fine.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Volatile because setStatus runs on the worker thread while onDestroy reads this field on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and never reset, so load and expand requests this
     * instance handles later are also reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last loader created, including the one savePlaylist builds for writing, which is
     * why onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast goes through it, so none can be sent before onCreate
     * runs.
     */
    private LocalBroadcastManager localBroadcaster;

    public Audio448571_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio448571_PlaylistManager");
    }

    /**
     * Max age 0 disables the staleness check, so a load started with this intent never ends as
     * STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);
        return intent;
    }

    /**
     * Attempt to load playlist from passed filename.
     *
     * If the file can't be found internal status is set to NOT_FOUND.<br>
     * If the file is older than the passed age (if it is > 0) internal status is set to STALE.<br>
     * If reading the file fails status is changed to ERROR_LOADING.<br>
     * Otherwise status is set to FRESH.
     *
     * @param filename
     * @param maxAgeMillisecs Age in milliseconds. Any files that are older than this will be
     *                        rejected as STALE. If value of this parameter is <= 0 then file age is not checked.
     * @return Playlist or null on error
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age counts from the start of the request.
                // Example: max age 86400000 and a file stamped two days earlier gives age
                // 172800000, which is too large, so the status becomes STALE and null is returned.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without changing the status; onHandleIntent then reports
                // CANCELLED_LOADING for a cancelled loader, or a NOT_LOADED broadcast that still
                // says LOADING for a failed one.
                if (loader.isCancelled() || loader.hasFailed())
                    return result;
                long age = nowMillisecs - loader.timestamp;
                // A negative age (timestamp after now) is also treated as stale, but only while
                // the age check is on.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, not stale ones.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // otherwise it would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Gives UNKNOWN when nothing has been stored yet; stored values come only from setStatus
        // as enum names, so valueOf can parse them back.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFS_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * @return Prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev742675.app874712.Audio448571.PlaylistManager.";
    }

    /**
     * Sets the playlist that is expanded or saved by the next requests.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the passed playlist to the passed filename.
     *
     * @param playlist The playlist to be saved
     * @param filename The filename to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any failure, including a null or empty filename or playlist, ends as ERROR_SAVING plus
        // an error broadcast that carries the filename, which may be null.
        boolean ok = true;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            ok = false;
        } else {
            // Setting SAVING before the loader is created keeps onDestroy from cancelling this
            // write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Status becomes SAVED before the broadcast, so receivers that call readStatus
                    // see the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store passed status (in preferences) and locally for any broadcasts.
     *
     * @param newStatus
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // Kept in the field for broadcastError and onDestroy, and in preferences for readStatus in
        // other components.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast; blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Send a local error broadcast with the current status.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The broadcast carries the current status field, so every caller sets the failure status
        // first.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Utility method to check if playlist expansion is in progress.
     *
     * @param contextWrapper
     * @return true if expansion is in progress
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the stored status, not a live instance, so they return whatever was
        // last committed.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless it is saving, so an interrupted save is
        // left to finish while a load is stopped.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Stops an expansion still in progress when the service goes away.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the intent has no max-age extra.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, 86400000);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
            // unless the loader was cancelled or failed.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            boolean loaderCancelled = (loader != null) && loader.isCancelled();
            // Cancellation wins even when a playlist was read, so no LOADED broadcast is sent and
            // currentPlaylist keeps its old value; a cancelled expander from an earlier request
            // also counts.
            if (cancelled || loaderCancelled || ((this.expander != null) && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intentResponse = new Intent();
                    intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before broadcasting, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    intentResponse.putExtra(EXTRA_FILENAME, filename);
                    intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcaster.sendBroadcast(intentResponse);
                }
            } else {
                Intent intentResponse = new Intent();
                intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why loading failed, for example STALE or NOT_FOUND.
                intentResponse.putExtra(EXTRA_STATUS, status.name());
                intentResponse.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(intentResponse);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist sourcePlaylist = currentPlaylist;
            String sourcePlaylistId = null;
            if (sourcePlaylist != null) {
                sourcePlaylistId = sourcePlaylist.id;
                // The ids default to 0, which getStringArray cannot resolve, so callers must
                // supply all four resource ids.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a cancel that arrived earlier avoids
                // the expansion work.
                if (cancelled) {
                    // Cancelled before the expansion could start
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The expanded playlist inherits metadata from the source playlist,
                            // while id and title go to the constructor.
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.artist = sourcePlaylist.artist;
                            expander.ownerClassName = sourcePlaylist.ownerClassName;

                            // expand takes the four parallel arrays read above, and build produces
                            // the new playlist.
                            playlist = expander
                                    .expand(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is checked before the result, since a cancelled expander may still
                // have built a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; currentPlaylist switches to it
                    // just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intentResponse = new Intent();
                        intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as the shared current playlist
                        // before the broadcast goes out.
                        currentPlaylist = playlist;
                        intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(intentResponse);
                    }
                    // Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so this is only the
            // status until validation finishes.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand which sets cancelled and calls stopSelf
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect while another intent is still being processed
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so it takes effect while the worker thread is still
            // handling an earlier intent.
            this.cancelled = true;
            // Signal loading to stop processing
            if (loader != null) {
                // Writes the loader state directly, which loadPlaylist checks through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Signal expansion to stop processing
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service once queued work is done, which triggers onDestroy's own
            // cancellation.
            stopSelf();
        }
        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
