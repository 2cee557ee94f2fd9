/*
 * Runs playlist work on the IntentService worker thread, handling queued intents one at a time.
 * LOAD reads a playlist file through a Playlist.PlaylistLoader and keeps it only if it is young
 * enough. EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. The chosen playlist lives in a static field, so a
 * load or expand result becomes the input of a later expand or save. Each step records a
 * PlaylistStatus in the instance and in private SharedPreferences, which the static queries read,
 * and reports its outcome as a local broadcast; a CANCEL intent is acted on in onStartCommand.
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
 * Asynchronously loads, expands and saves playlists.
 */
public class Audio448565_PlaylistManager extends IntentService {
    /**
     * Every action, every broadcast action and the preferences file name are built from this
     * string, so they share one namespace.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev742675.app874712.Audio448565.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell which
     * outcome occurred.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is persisted in this preferences file so getStatus works without a reference to the
     * running service instance.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX;
    private static final String SHARED_PREFS_STATUS = "STATUS";

    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * The version of the currently loaded/to be loaded playlist in memory.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The last known status of the PlaylistLoader/PlaylistExpander.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Indicates that the loading/expanding should be cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * The current loader/expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both are assigned on the worker thread but flagged from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate; every broadcast goes through it, so they stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    //region Static Methods
    /**
     * Creates an Intent to load a playlist.
     *
     * @param context     The context using this class.
     * @param filename    The name of the file containing the playlist.
     * @return Returns an Intent that will cause the playlist to be loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service, and the action selects the
        // branch in onHandleIntent.
        Intent intent = new Intent(Audio448565_PlaylistManager.ACTION_LOAD, null, context, Audio448565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit, so the stored playlist is accepted however old it is; leaving
        // the extra out would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the current status of the loader/expander.
     *
     * @param wrapper    The context using this class.
     * @return Returns the current status.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the persisted copy, not an instance field, so it reflects the last setStatus call
        // even after the service has been destroyed.
        SharedPreferences prefs = wrapper.getSharedPreferences(Audio448565_PlaylistManager.SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Gets the prefix used by all actions from this class.
     *
     * @return      Returns the prefix string.
     */
    public static String actionPrefix() {
        // Every action string in this class begins with this value, trailing dot included.
        return Audio448565_PlaylistManager.ACTION_PREFIX + ".";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist       The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents operate on.
        Audio448565_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     *
     * @return      Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio448565_PlaylistManager.currentPlaylist;
    }

    /**
     * Checks whether a playlist is being expanded.
     *
     * @param wrapper    The context using this class.
     * @return Returns true if expanding is taking place.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (Audio448565_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio448565_PlaylistManager.getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An EXPAND may itself end in a save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio448565_PlaylistManager.getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    //endregion

    //region Overrides
    public Audio448565_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio448565_PlaylistManager");
    }

    @Override
    public void onCreate() {
        // broadcastManager must exist before any intent is handled, because every branch of
        // onHandleIntent broadcasts through it.
        super.onCreate();

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading any more data - do not cancel while saving
        if (status != PlaylistStatus.SAVING) {
            // The loader is also used for writing in savePlaylist, so it is left alone while
            // SAVING to let the write finish.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is flagged whatever the status; the EXPAND branch then discards its result
        // through the isCancelled check.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here in order, so a LOAD, then EXPAND, then SAVE each see the previous
        // result through currentPlaylist.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the default of 86,400,000 ms, a playlist stamped 90,000,000 ms
                // before now is stale and is not returned.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so even a fully read playlist is
                    // dropped after a CANCEL, and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio448565_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before receivers are told, so they can
                            // fetch it with getCurrentPlaylist.
                            Audio448565_PlaylistManager.currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for a stale, missing or unreadable file; the status extra holds
                        // what loadPlaylist left, such as STALE, NOT_FOUND, or LOADING when the
                        // loader failed without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio448565_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist from a LOAD or setCurrentPlaylist; without one
                // the outer else reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = Audio448565_PlaylistManager.currentPlaylist;
                if (toExpand != null) {
                    Playlist loaded = null;
                    // The id is kept so error broadcasts can still name the playlist if expanding
                    // fails.
                    String playlistId = toExpand.id;
                    // Each extra names a string-array resource, and the arrays read from them are
                    // passed to expand in this same order.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveIfExpanded = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL handled before this intent stops the expand before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] urls = resources.getStringArray(files);
                                String[] fileNames = resources.getStringArray(titles);
                                String[] durations = resources.getStringArray(descriptions);
                                String[] formats = resources.getStringArray(trackTypes);

                                expander.artist = toExpand.artist;
                                expander.description = toExpand.description;
                                expander.imageUrl = toExpand.imageUrl;
                                expander.author = toExpand.author;
                                expander.ownerClassName = toExpand.ownerClassName;
                                loaded = expander.expand(urls, fileNames, durations, formats).build();
                            }
                        }
                    }

                    // A cancel during expanding takes priority over a non-null result, leaving
                    // currentPlaylist unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (loaded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is given the expanded result.
                        AudioService.onPlaylistExpanded(loaded);

                        if (loaded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio448565_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here makes a later SAVE write the expanded
                            // version.
                            Audio448565_PlaylistManager.currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or an error.
                        if (saveIfExpanded) {
                            savePlaylist(loaded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds now; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio448565_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not handled here - handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the superclass queues it, so a CANCEL
     * takes effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop loading and expanding
                cancelled = true;

                // cancelled is never reset in this class, so once it is set, every later LOAD or
                // EXPAND on this instance is reported as cancelled.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which flags the loader and expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region Private Methods
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // toLoad stays null unless the file is read and passes the age check, and null makes
        // onHandleIntent broadcast not-loaded.
        Playlist toLoad = null;
        PlaylistStatus statusToSet = PlaylistStatus.ERROR_LOADING;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A future timestamp gives a negative age, which is rejected whenever a limit
                    // applies. Example: with a limit of 86,400,000, an age of 3,600,000 reads the
                    // playlist and sets FRESH, while 90,000,000 sets STALE.
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        toLoad = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(toLoad);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A cancelled or failed load leaves the status unchanged
                return toLoad;
            } catch (FileNotFoundException ex) {
                statusToSet = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Only the exception paths reach here, since the normal path has already returned.
            setStatus(statusToSet);
        }
        return toLoad;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // success becomes true only after save returns, so an IOException, a null playlist or an
        // empty filename all fall through to the error broadcast.
        boolean success = false;
        if (toSave != null && filename != null && !"".equals(filename)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the instance field and the persisted copy in step; commit writes synchronously, so the
     * stored value is in place before the caller continues.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(SHARED_PREFS_STATUS, newStatus.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the instance status, so callers set the failure status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    //endregion
}
