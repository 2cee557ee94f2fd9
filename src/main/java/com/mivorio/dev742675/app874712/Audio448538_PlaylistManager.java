/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers start the service with intents such as the
 * one createLoadIntent builds. onHandleIntent takes queued intents one at a time, while
 * onStartCommand sees ACTION_CANCEL at once on the main thread and sets the volatile cancel state
 * that the worker checks. Each load, expand and save request records a PlaylistStatus in memory
 * and in SharedPreferences through setStatus, so readStatus and its helpers can query progress
 * from elsewhere in the app. The playlist that was loaded or expanded is kept in a static field
 * and is the input for expand and save.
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

public class Audio448538_PlaylistManager
        extends IntentService
{
    /**
     * The extra keys below use a shorter prefix without the Audio448538 segment, so they differ
     * from the action and broadcast names.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * setStatus writes and readStatus reads under this preference file and key, so both must keep
     * using the same pair.
     */
    private static final String PREF_NAME = "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * These fields cross threads: the worker assigns status, loader and expander, while
     * onStartCommand and onDestroy read them or set cancellation on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives each service instance and getCurrentPlaylist works without
     * a running service.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio448538_PlaylistManager()
    {
        super("Audio448538_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 makes loadPlaylist skip its age check, so a playlist loaded through this
     * intent is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448538_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finishes without cancellation or failure and the
     * saved copy is recent enough. Otherwise it returns null and leaves a status that
     * onHandleIntent reports. A loader that is cancelled or fails without throwing leaves the
     * status at LOADING, as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is taken before load, so the age is measured from the moment the load
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example with a max age of 86400000: a timestamp 5000 ms before now gives
                    // lastSaved 5000, inside the window, so the playlist is read. A timestamp
                    // later than now gives a negative lastSaved and the playlist counts as STALE.
                    long lastSaved = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (lastSaved >= 0 && lastSaved <= maxAgeMilliseconds))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation, stores it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. A successful save
     * sends BROADCAST_PLAYLIST_SAVED and returns, and an IOException falls through to the same
     * error path.
     */
    private void savePlaylist(Playlist playlist, String saveFilename)
    {
        if (playlist != null
                && saveFilename != null
                && !"".equals(saveFilename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here matters to onDestroy: while the status is SAVING, onDestroy
            // does not mark this loader cancelled, so the save can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
            }
        }
        // broadcastError reads the status field, so ERROR_SAVING must be set before the call for
        // the broadcast to carry it.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * commit blocks until the value is written, so a readStatus call made right after this returns
     * sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are left out, so receivers must treat EXTRA_FILENAME and EXTRA_PLAYLIST_ID as
     * optional. EXTRA_STATUS is always present and holds the last status that was set.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise valueOf turns the stored name
     * back into the enum, which matches because setStatus writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this value, so a receiver can recognise this
     * service's actions by their prefix.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev742675.app874712.Audio448538.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any ContextWrapper can
     * call them without a reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader is left running. A pending or running expander is
     * cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets its in-progress status
     * first, so readStatus reflects the work before it starts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading, so a cancel that arrives during the
                    // load turns the result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist sees it.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null without cancellation.
                            // EXTRA_STATUS tells receivers why, for example STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose ids come from the intent. Without a current playlist it fails at
                // once with ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistID = null;
                Playlist playlist = null;
                if (currentPlaylist != null)
                {
                    currentPlaylistID = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving then depends only on
                    // the flag, and savePlaylist reports ERROR_SAVING for the missing name.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The expander gets the current playlist's id, title and other
                            // metadata before expand receives the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.artist = currentPlaylist.artist;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion cancelled partway
                    // is reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread after the expanded broadcast, so a
                        // SAVED or error broadcast always follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent.
     * That lets a cancel reach a worker busy with an earlier intent; the cancel intent itself is
     * still queued and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
