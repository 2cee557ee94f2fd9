/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * outcome as a local broadcast and writing a status name to shared preferences so other components
 * can poll it through the static helpers. Load reads a named file and keeps the playlist only if
 * its timestamp is within the requested age. Expand builds a new playlist from the shared
 * playlist's attributes plus tracks taken from four string-array resources, and can save it
 * straight after. All three operations read or replace one static playlist field that outlives the
 * service instance. Cancel is handled in onStartCommand on the main thread, so it can flag work
 * that onHandleIntent is already running.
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

public class Audio448561_PlaylistManager extends IntentService {
    /**
     * Action and extra keys shared by senders and broadcast receivers; the action strings contain
     * an extra path segment the extra keys lack, so callers must use these constants rather than
     * rebuild the strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", ACTION_LOAD = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.action.LOAD", ACTION_SAVE = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.action.SAVE", ACTION_CANCEL = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.action.CANCEL", ACTION_EXPAND = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.action.EXPAND", EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", ACTION_PLAYLIST_LOADED = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.broadcast.PLAYLIST_LOADED", EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", ACTION_PLAYLIST_SAVED = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.broadcast.PLAYLIST_SAVED", ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.broadcast.PLAYLIST_EXPANDED", ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", ACTION_ERROR = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager.broadcast.ERROR";
    /**
     * PREFERENCE_PREFIX doubles as the shared preferences file name, and the status lives under
     * the STATUS key in that file.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", PREFERENCE_PREFIX = "com.mivorio.dev742675.app874712.Audio448561.PlaylistManager",
            PREFERENCE_STATUS = "STATUS", EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and read from the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory mirror of the persisted status, read by broadcastError and onDestroy; change it
     * only through setStatus so both copies agree.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it survives between service instances; a successful load or expand replaces it,
     * and expand and save both work from it.
     */
    private static Playlist loadedPlaylist;

    public Audio448561_PlaylistManager() {
        super("Audio448561_PlaylistManager");
    }

    /**
     * Sets max age 0, which loadPlaylist treats as no limit, so this intent never gets the one-day
     * default that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448561_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and its data is
     * young enough; every other path returns null and, unless an exception occurred, leaves the
     * status as the caller set it or as STALE.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;

        try {
            // Taken before load so the time spent loading is not counted as age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, playlistName);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long ageMillis = currentTimeMillis - playlistLoader.timestamp;
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, ageMillis exceeds
                // the limit and the result is STALE; a timestamp in the future gives a negative
                // age and is also STALE.
                if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation, so it can be told even when the load is later reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCE_STATUS)) {
                String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Adds a trailing dot, so the result differs from the preferences file name used by setStatus
     * and readStatus.
     */
    public static String getPreferencePrefix() {
        return PREFERENCE_PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that a later expand or save will operate on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio448561_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Null playlist, null filename or an empty filename skip straight to ERROR_SAVING plus an
     * error broadcast, as does an IOException during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING also tells onDestroy to leave the loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Returning here is what keeps a successful save from falling through to the error
                // status below.
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status was set last, so callers must call setStatus before this; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any onHandleIntent call, because every result is sent through
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action to dispatch.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            // A missing or empty name fails at once without touching the loader.
            if ((playlistName == null) || "".equals(playlistName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistName, null);
                return;
            }
            playlist = loadPlaylist(playlistName, maxAgeMillis);
            // Checked after loading, so a cancel that arrived mid-load wins even if a playlist
            // came back, and loadedPlaylist is left unchanged; the expander tested here may be one
            // left from an earlier expand on this instance.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistName, null);
            } else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist
                        // already get this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carrying the status lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and
                    // a cancelled or failed loader (still LOADING) apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            // A local copy, so a concurrent setLoadedPlaylist cannot swap the playlist partway
            // through the expand.
            final Playlist playlistToExpand = loadedPlaylist;
            Playlist expandedPlaylist = null;
            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
                // An absent resource id arrives as 0, and getStringArray rejects 0 with
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check because "".equals(null) is false; with
                // the flag set, savePlaylist then reports ERROR_SAVING.
                final boolean saving = (!"".equals(filenameToSave)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Catches a cancel that arrived before the expander was created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] urls = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander starts from the attributes only, and expand
                                    // adds the tracks of the resource arrays.
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.artist = playlistToExpand.artist;
                                    playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                    expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }
                // Catches a cancel that arrived while expand was running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before loadedPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saving) {
                            // Runs on the same worker thread, so the status goes from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING, and receivers get the
                            // expanded broadcast followed by a saved or error broadcast.
                            Audio448561_PlaylistManager.this.savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Reached when nothing has been loaded; playlistId is still null, so the error
                // broadcast carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its input is valid; this earlier call covers the
            // time until then.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread, unlike onHandleIntent, which is what lets a cancel reach a load or
     * expand already in progress.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader's state is set directly here, the same way onDestroy does it.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super afterwards, which queues it, and
                // onHandleIntent's cancel branch does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
