/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the Intent action in onHandleIntent and reporting each outcome as a
 * LocalBroadcastManager broadcast carrying status, file name and playlist id extras. The resulting
 * playlist is kept in a static field that callers read through getCurrentPlaylist, so an EXPAND
 * request needs a prior LOAD or setCurrentPlaylist to have filled it. Each status change is
 * written both to a volatile field and to a private SharedPreferences file, which lets the static
 * readStatus helpers answer from any component. A CANCEL intent is acted on in onStartCommand on
 * the main thread, where it flags the loader or expander and stops the service; onHandleIntent
 * checks those flags once the work returns.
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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread, and reports the results by local broadcasts.
 */
public class Audio448574_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads, so the
     * status survives the service instance and is visible to other components.
     */
    private static final String PREFERENCES_FILE_NAME =
        "com.mivorio.dev742675.app874712.Audio448574.PlaylistManager";

    /**
     * The only key in that file; its value is a PlaylistStatus constant name.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    // Actions this class can handle
    private static final String ACTION_PREFIX = "com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.";
    /**
     * These four actions are compared with equals on the incoming Intent action, so a caller must
     * use the factory or these exact strings for a request to be handled.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts this class sends
    public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    private LocalBroadcastManager broadcastManager;

    // Extras that can be passed to the Intent calling this class to handle an action
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Works out to 86,400,000 ms, one day; it applies only when a LOAD intent carries no MAX_AGE
     * extra, whereas createLoadIntent always supplies 0.
     */
    public static final long PLAYLIST_MANAGER_EXTRA_MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extras that can be returned in a Playlist Manager broadcast message
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the loaded or expanded playlist outlives the service instance that produced it
     * and is shared with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes and reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset, so once it is true every later LOAD or EXPAND
     * handled by the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;


    public Audio448574_PlaylistManager() {
        super("Audio448574_PlaylistManager");
    }

    /**
     * Creates an Intent that makes this service perform action LOAD with the given file name.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Action plus explicit component, with null data; the filename extra is read back in
        // onHandleIntent, where a null or empty name yields ERROR_LOADING.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Audio448574_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);

        // By default, we'll set max age to 0, meaning the playlist will load no matter how old it is
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /*
     * Helper methods to get loading & expanding status
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // These helpers read the persisted status rather than the instance field, so any component
        // can ask without a reference to the running service.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /*
     * Read status from preferences, where setStatus() stores it, so that other components
     * can query the status of the Playlist Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Stays UNKNOWN when the key was never written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_FILE_NAME,
            MODE_PRIVATE);
        if (preferences != null) {
            String statusKey = PREFERENCES_KEY_STATUS;
            if (preferences.contains(statusKey)) {
                String statusName = preferences.getString(statusKey, PlaylistStatus.UNKNOWN.name());
                // valueOf turns the stored constant name back into the enum value written by
                // setStatus.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /*
     * Set current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Get current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Reference the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * If we're in the middle of loading the playlist, cancel the operation, unless we're
         * saving the playlist. An expansion still under way is cancelled in any case.
         */
        if (status != PlaylistStatus.SAVING) {
            // The loader is spared while saving so that a save in progress is not abandoned; an
            // expander, in contrast, is cancelled whatever the status.
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets the status first, so any error broadcast below reports at least LOADING.
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE,
                    PLAYLIST_MANAGER_EXTRA_MAX_AGE_DEFAULT);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Runs synchronously on the worker thread; loadPlaylist records NOT_FOUND,
                    // STALE, ERROR_LOADING or FRESH in status, and returns null on every outcome
                    // but FRESH.
                    Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

                    // If loading got cancelled, or if the playlist loader or expander cancelled, then post error
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The status extra tells receivers why nothing loaded; if the loader reported
                    // failure without throwing, status is still LOADING here.
                    if (result == null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = result;
                            resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist turns a null playlist or a
                // missing file name into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // A local copy of the static field, so the whole expansion works on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = Audio448574_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must pass all four.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null file name passes this test, and when the flag is true savePlaylist
                    // then reports ERROR_SAVING; an empty name disables saving entirely.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        // Cancelled, we won't expand the playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new expander is kept in the field so onStartCommand and
                                // onDestroy can cancel it while expand runs.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expander starts from the current playlist's id and title
                                    // and copies its remaining metadata, so the expanded result
                                    // keeps that identity with the resource arrays as its tracks.
                                    Playlist.PlaylistExpander exp = this.expander;
                                    exp.artist = currentPlaylist.artist;
                                    exp.description = currentPlaylist.description;
                                    exp.imageUrl = currentPlaylist.imageUrl;
                                    exp.author = currentPlaylist.author;
                                    exp.ownerClassName = currentPlaylist.ownerClassName;

                                    result = exp.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // If expanding got cancelled, or if the playlist expander cancelled, then post error
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored before AudioService is told, so a status query made
                        // from that callback already sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist; the static field is replaced with
                        // the expanded result just below.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This assigns the static field through the instance reference.
                            this.currentPlaylist = result;
                            resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so after a save the persisted status no longer reads
                            // EXPANDED.
                            savePlaylist(result, filename);
                        }
                    }
                } else {
                    // EXPAND with no current playlist fails at once, with no file name or playlist
                    // id in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Intentionally empty. We don't actually do anything here, onStartCommand() catches the cancellation.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, which is why
            // cancellation happens here rather than behind whatever onHandleIntent is busy with.
            // stopSelf then ends the service, and onDestroy cancels anything still pending.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the playlist loader or expander
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // And set this Intent service to be shut down from now on
                stopSelf();
            }
        }
        // The CANCEL intent still goes to the superclass and is queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checks both inputs before touching the loader, so a bad request reports ERROR_SAVING
        // with whatever file name was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one holding the playlist to write; while status is
            // SAVING, onDestroy leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Blocks the worker thread until the write ends; only an IOException reaches
                    // the error branch, other failures propagate.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent resultIntent = new Intent();
                    resultIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus before this for
     * receivers to see the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;

        // commit writes synchronously, so readStatus called right after this returns the new
        // value.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME,
            MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // A fresh loader per request; keeping it in the field lets a CANCEL from the main thread
        // flag it during load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Load the playlist from the given file
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed load leaves the result null and the status unchanged;
                // onHandleIntent inspects the cancel flag itself.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // Check maximum age of the loaded playlist
                        boolean ignore = false;
                        final long loaded = playlistLoader.timestamp;
                        final long age = now - loaded;
                        // A max age of 0 or less skips the age test. Example: with a max of
                        // 86,400,000 ms and a timestamp 90,000,000 ms before now, age exceeds the
                        // max and the playlist is marked STALE; a timestamp later than now gives a
                        // negative age and is also STALE.
                        if (maxAgeMillis > 0) {
                            if (age < 0l || age > maxAgeMillis) {
                                // If it's too old, we ignore it
                                ignore = true;
                                setStatus(PlaylistStatus.STALE);
                            }
                        }
                        if (!ignore) {
                            // The playlist is read only after the age test passes, and
                            // AudioService is notified before onHandleIntent broadcasts
                            // PLAYLIST_LOADED.
                            result = playlistLoader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
}
