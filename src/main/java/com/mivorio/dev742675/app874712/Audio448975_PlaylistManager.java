/*
 * Handles playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Every step writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so other components can poll
 * progress through readStatus, isLoading, isSaving and isExpanding. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests work on, so one of
 * those (or setCurrentPlaylist) has to happen first. A cancel is acted on in onStartCommand on the
 * main thread, which flags the cancelled field, the active loader and the expander; the worker
 * checks these once its current step returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio448975_PlaylistManager extends IntentService {
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Audio448975_PlaylistManager() {
        super("Audio448975_PlaylistManager");
    }

    /**
     * Constants and other statics
     */
    static final String PREFS_NAME = "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager";

    /**
     * Request actions dispatched by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    static final String ACTION_FILE_LOADED =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_FILE_NOT_LOADED =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_FILE_SAVED =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.ERROR";
    static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Used both as a request extra and as a result extra on loaded, not-loaded, saved and error
     * broadcasts.
     */
    static final String EXTRA_FILENAME  =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    /**
     * A LOAD request without this extra falls back to ONE_day_MILLISECS; zero or less accepts a
     * file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLIS =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_ARRAY_RES_ID =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RES_ID =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell
     * which failure happened.
     */
    static final String EXTRA_STATUS =
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";

    static final String KEY_STATUS = "STATUS";
 
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the product does not overflow
     * before it is widened to long.
     */
    private static final long ONE_day_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Fields
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it on each load and save.
     */
    private volatile Playlist.PlaylistLoader store;

    // Expander
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value most recently written to preferences by setStatus; starts as UNKNOWN for
     * each new service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by a CANCEL request; after that, loads in this instance report
     * CANCELLED_LOADING and expands report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance between requests; set on a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent that loads a Playlist file regardless of its age.
     *
     * @param context
     *        Context used when creating the Intent
     * @param filename
     *        The filename of the Playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = null;

        intent = new Intent(ACTION_LOAD, null, context, Audio448975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
   
        return intent;
    }

    /**
     * Sends ACTION_ERROR with the current status name, so the status must be set before calling;
     * the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current Playlist
     *
     * @return the Playlist, or null if not yet loaded
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Prefix shared by every ACTION_ string in this class, so receivers can match on it; the
     * EXTRA_ keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Checks whether the stored status says a Playlist is being expanded
     *
     * @param context
     *        The context to use to access settings
     * @return True if the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the stored status says a Playlist is being loaded or expanded
     *
     * @param context
     *        The context to use to access settings
     * @return True if the stored status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so after
        // setStatus(EXPANDING) both checks return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the stored status says a Playlist is being saved or expanded
     *
     * @param context
     *        The context to use to access settings
     * @return True if the stored status is SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads a playlist from the given filename and returns it
     *
     * @param filename
     *        The filename of the Playlist to load
     * @param maxAgeMillis
     *        The maximum age for the loaded file in milliseconds, or zero or less if a file
     *        of any age is accepted
     * @return the playlist that was loaded, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Age is the current time minus the loader's timestamp. For example, with maxAgeMillis
        // 86,400,000 and a file stamped 90,000,000 ms ago, the status becomes STALE and null is
        // returned. A timestamp in the future (negative age) is also treated as stale.
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is read before load, so the time spent loading does not count toward
                // the file's age.
                long nowAsUtcDate = System.currentTimeMillis();
                store.load(this, filename);
                // If the loader was cancelled or failed, the status stays LOADING and null is
                // returned; onHandleIntent then checks store.isCancelled to report a cancellation.
                if ((!store.isCancelled()) && (!store.hasFailed())) {
                    long ageMillis = nowAsUtcDate - store.timestamp;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts ACTION_FILE_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes first because FileNotFoundException is a subclass of
                // IOException; otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // If there is a problem reading the file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Becomes the current playlist.
     * @param playlist The playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
        // broadcast, and the store is left untouched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // We have to start saving
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_FILE_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus statusParam) {
        this.status = statusParam;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(KEY_STATUS, statusParam.name());
                prefsEdit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set in onCreate, before any onHandleIntent call, because every result path sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is pending or running, and never while a save
        // is in progress.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is not interrupted
            if ((store != null) && ((store.isPending()) || (store.isRunning()))) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0 here, so the one-day default applies only to
                // intents built elsewhere.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, ONE_day_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // mid-load wins even if a playlist was read. An expander cancelled by an
                    // earlier expand in this instance also makes this load report cancellation.
                    if (cancelled
                            || ((store != null) && (store.isCancelled()))
                            || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_FILE_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    } else if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_FILE_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the existing currentPlaylist rather than a file, so a load has to come
                // first.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio448975_PlaylistManager.currentPlaylist;
                // If there is no existing Playlist then error straight away
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // The flag is copied once, so a CANCEL that arrives during expand is detected
                    // through expander.isCancelled instead.
                    boolean cancelled = (this.cancelled);

                    boolean saveAfterExpanding = false;

                    // Each resource id defaults to 0 when absent; Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
                    final int titlesArrayResId =
                            intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
                    final int descriptionsArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
                    final int trackTypesArrayResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saveAfterExpanding can still be true;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander gets the id and title, and the lines below copy the
                            // remaining metadata, so the expanded playlist keeps the original's
                            // identity.
                            this.expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsArrayResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesArrayResId);
                                this.expander.author = playlist.author;
                                this.expander.artist = playlist.artist;
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays are passed together, and build() produces a new
                                // Playlist rather than changing the current one.
                                expandedPlaylist =
                                        this.expander.expand(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    if (cancelled) {
                        // Cancellation was already reported above
                    } else if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order is status, AudioService, then currentPlaylist and the
                        // broadcast, then an optional save; the save therefore writes the expanded
                        // playlist, and its SAVED or ERROR_SAVING status replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Only broadcast if an expanded playlist has been got
                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        if (saveAfterExpanding) {
                            // Only save if we are saving after
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            // If saving then want to save!
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
                // turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio448975_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is busy with another request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service. The CANCEL intent itself is still queued by super, and
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        // Passing every intent to super is what queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
