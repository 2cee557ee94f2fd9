/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a status in private shared
 * preferences, which other components poll via readStatus and its helpers. A load reads a file
 * through a PlaylistLoader, rejects it if it is older than a maximum age, and stores the result in
 * the static currentPlaylist. An expand works on that playlist, builds a fuller one from four
 * resource string arrays, replaces currentPlaylist with it and can save it, so a load or
 * setCurrentPlaylist must come first. A cancel request is caught in onStartCommand on the main
 * thread and sets volatile state that the worker checks after each step.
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
 * This service reads (and expands) playlists in the background. It also saves
 * playlists.
 *
 * @see IntentService
 */
public class Audio448974_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is also intercepted in onStartCommand so
     * it takes effect while another intent is still being handled.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back; BROADCAST_ERROR carries EXTRA_STATUS with the
     * status name and, when known, the filename or playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long; when absent the load uses DAY_IN_MILLISECS, while createLoadIntent puts 0 to
     * switch the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
    /**
     * 86,400,000, which fits in an int and is widened to long where it serves as the default
     * maximum age.
     */
    private static final int DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Preferences file holding the last status under SHARED_PREFS_STATUS; also the base string of
     * getActionPrefix.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev742675.app874712.Audio448974.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives service instances: an IntentService stops once its queue drains, yet a
     * later EXPAND or SAVE still finds the playlist loaded before.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /* volatile in case we've been asked to cancel */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by onStartCommand and never reset, so once a cancel arrives every later check in
     * this instance sees it.
     */
    private volatile boolean cancelled;
    /* volatile in order to read the most current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio448974_PlaylistManager() {
        // The name given here is used for the IntentService worker thread.
        super("Audio448974_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service has no usable context
        // before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Status is compared instead of the loader itself because savePlaylist reuses the
        // playlistLoader field for saving.
        if (status != PlaylistStatus.SAVING) {
            // cancel an active or pending load unless a save is in progress
            if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (null != playlistExpander) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (null == intent)
            return;

        final String action = intent.getAction();
        PlaylistStatus finalStatus;

        if (ACTION_LOAD.equals(action)) {
            // Persisted at once so isLoading reports true to other components for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
            // A value of 0 or less makes loadPlaylist skip the age check.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);

            // A null or empty filename skips loading and reports ERROR_LOADING; the error
            // broadcast then lacks a filename when it was null.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename,
                        maxAgeMillis);

                // Cancellation is checked before the result, so even a playlist that was read
                // successfully is dropped and reported as CANCELLED_LOADING when a cancel raced
                // the load.
                if (cancelled
                        || (null != playlistLoader && playlistLoader.isCancelled())
                        || (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (null != playlist) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success; failed or stale loads keep the
                        // previous playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // loadPlaylist left the reason in status: STALE, NOT_FOUND or ERROR_LOADING,
                    // LOADING when the loader reported failure, or FRESH if readPlaylist returned
                    // null.
                    finalStatus = status;

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, finalStatus.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static is read once, so the whole expansion works on one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            final Playlist playlist = currentPlaylist;

            if (null != playlist) {
                final String playlistId = playlist.id;
                // All four ids must be supplied; 0, the default, is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than empty; a null filename passes
                // this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A cancel that came earlier skips the expansion; the later check then finds
                // CANCELLED_EXPANDING already set and sends no second error.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    final Resources resources = getResources();

                    if (playlist != null && resources != null) {

                        // Only id and title go to the constructor; the other metadata is copied
                        // onto the expander below so the built playlist keeps it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (null != playlistExpander) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artist = playlist.artist;
                            playlistExpander.ownerClassName = playlist.ownerClassName;
                            // A cancel from onStartCommand that arrives during this call is caught
                            // by the check that follows.
                            expandedPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The status comparison keeps the cancel error from being broadcast twice when the
                // early-cancel branch already sent it.
                if (cancelled || (null != playlistExpander && playlistExpander.isCancelled())) {
                    if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (null != expandedPlaylist) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the broadcast, so listeners hear EXPANDED first; status
                    // then ends as SAVED or ERROR_SAVING rather than EXPANDED.
                    if (save)
                        savePlaylist(expandedPlaylist, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no loaded playlist the error goes out without a filename or id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds, which may come from an earlier service
            // instance; a null playlist or filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the worker
        // while it is still busy with an earlier intent.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // set the cancelled flag and cancel loader/expander if instantiated.
            cancelled = true;
            if (null != playlistLoader)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (null != playlistExpander)
                playlistExpander.cancel();

            // stopSelf asks the system to stop the service, after which onDestroy cancels anything
            // still running.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Read playlist information from {@code filename}. Only loads the playlist
     * information. Returns null if the file couldn't be loaded.
     *
     * @param filename     the playlist file
     * @param maxAgeMillis maximum age of the file, no limit if not positive
     * @return a playlist object or null
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        // Every path returns null except a complete read of a file within the age limit.
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (null == playlistLoader)
            return result;

        PlaylistStatus errorStatus = null;

        try {
            // The time is taken before loading, so the file's age is measured from when loading
            // began.
            long currentTimeMillis = System.currentTimeMillis();

            // load fills timestamp, which is checked before readPlaylist builds the playlist, so
            // readPlaylist runs only for files within the age limit.
            playlistLoader.load(this, filename);

            // A cancel or failure returns null without changing status, leaving LOADING for the
            // caller.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return result;

            final long lastModifiedMillis = playlistLoader.timestamp;
            final long ageMillis = currentTimeMillis - lastModifiedMillis;

            // A negative age, meaning a timestamp in the future, also counts as stale. Example:
            // with a limit of 86,400,000 and a file written 90,000,000 ms ago the age exceeds the
            // limit, giving STALE; a limit of 0 skips the check.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = playlistLoader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller broadcasts the loaded playlist.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to map to
            // NOT_FOUND.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Status is set after the try so each exception path records one status.
        if (null != errorStatus) {
            setStatus(errorStatus);
        }

        return result;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // Any invalid input reports ERROR_SAVING; a null filename leaves the broadcast without
        // EXTRA_FILENAME.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the playlistLoader field: onDestroy leaves it running while status is SAVING, but
        // a cancel from onStartCommand still marks it cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (null == playlistLoader) {
            return;
        }

        try {
            // SAVED is set and broadcast only after save returns without an IOException.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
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
     * Reads the status field, so callers set the status first; filename and id are added only when
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(SHARED_PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 disables the staleness check, so a file of any age loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448974_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading too, so callers treat expansion as part of loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (null != sharedPreferences && sharedPreferences.contains(SHARED_PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        // The action and broadcast names above start with this prefix, while the extra keys do
        // not.
        return SHARED_PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other classes replace the playlist that EXPAND and SAVE work on.
        currentPlaylist = playlist;
    }
}
