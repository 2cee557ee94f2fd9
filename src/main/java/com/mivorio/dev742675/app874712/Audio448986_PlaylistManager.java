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
 * Provides the following actions:
 *
 * <pre>
 *  <li/> load - loads the playlist from the given file and reports whether it is fresh, stale, missing or could not be loaded
 *  <li/> save - saves the playlist to the given file
 *  <li/> cancel - cancels an ongoing load or expansion
 *  <li/> expand - expands the loaded playlist using the string array resources provided, optionally saving it afterwards
 * </pre>
 *
 * <p>
 * Provides the following local broadcasts:
 *
 * <pre>
 *  <li/> error - used if loading, saving or expanding failed or was cancelled
 *  <li/> playlist_loaded - used when a playlist was loaded
 *  <li/> playlist_not_loaded - used if no playlist was loaded
 *  <li/> playlist_saved - used when a playlist is saved OK
 *  <li/> playlist_expanded - used after expansion of the playlist has completed successfully
 * </pre>
 *
 * <p>
 * The last known status is kept in the shared preferences.
 */
public class Audio448986_PlaylistManager
    extends IntentService
{
    // *************************************************
    // * Constants
    // *************************************************
    private static final String Audio448986_LOAD   = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.LOAD";
    /**
     * All action and broadcast names start with the string returned by getActionPrefix(). Keep the
     * two in step when renaming.
     */
    private static final String Audio448986_EXPAND = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.EXPAND";
    private static final String Audio448986_SAVE   = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.SAVE";
    private static final String Audio448986_CANCEL = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.CANCEL";

    /**
     * Extra keys lack the Audio448986 segment used by the actions and broadcasts. Senders and
     * receivers must use these exact strings.
     */
    private static final String PlaylistManager_EXTRA_FILENAME              = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
    private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PlaylistManager_EXTRA_STATUS                = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
    private static final String PlaylistManager_EXTRA_PLAYLIST_ID           = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PlaylistManager_EXTRA_FILES_RES_ID          = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManager_EXTRA_TITLES_RES_ID         = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String PlaylistManager_BROADCAST_ERROR               = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.ERROR";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The status is stored as PlaylistStatus.name() and read back with valueOf(). Renaming an enum
     * constant makes a stored value unreadable, and valueOf() then throws.
     */
    private static final String PREFERENCES_NAME        = "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";


    // *************************************************
    // * Attributes
    // *************************************************
    private static Playlist loadedPlaylist;
    /**
     * onStartCommand() and onDestroy() run on the main thread while onHandleIntent() runs on the
     * worker thread. These fields are volatile so each side sees the other's writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    // *************************************************
    // * Constructors
    // *************************************************

    /**
     * Required default constructor, must have the string param
     */
    public Audio448986_PlaylistManager()
    {
        // IntentService uses this name for its worker thread. The system needs the no-argument
        // constructor to create the service.
        super( "Audio448986_PlaylistManager" );
    }


    // *************************************************
    // * Methods
    // *************************************************

    /**
     * Creates the appropriate LOAD intent for this component service using the context provided
     */
    static Intent createLoadIntent( Context context, String filename)
    {
        Intent intent = new Intent( Audio448986_LOAD, null, context, Audio448986_PlaylistManager.class );
        intent.putExtra( PlaylistManager_EXTRA_FILENAME, filename );
        // A max age of 0 makes loadPlaylist() accept the file whatever its timestamp. Without this
        // extra, onHandleIntent() falls back to one day.
        intent.putExtra( PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    /**
     * Called to try to load a playlist from the given file. Returns the newly loaded playlist, or null if a playlist was not
     * loaded for some reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        // Kept in the field so that CANCEL in onStartCommand() and onDestroy() can reach the
        // running loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            PlaylistStatus newStatus;

            try
            {
                // Taken before loading, so the age is measured from when the request was handled.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: a timestamp one hour before now gives an age of 3,600,000 ms. That
                    // is within the one-day limit of 86,400,000 ms, so the playlist counts as
                    // FRESH. A timestamp later than now gives a negative age, which counts as
                    // STALE whenever maxAgeMillis > 0.
                    long age = now - loader.timestamp;

                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        result = loader.readPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService gets the playlist before the caller sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                        return result;
                    }

                    // A stale file yields no playlist, and the caller reports PLAYLIST_NOT_LOADED
                    // with status STALE.
                    newStatus = PlaylistStatus.STALE;
                }
                else
                    return result;
            }
            catch(FileNotFoundException missing)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch( IOException problem)
            {
                problem.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus( newStatus  );
        }

        return result;
    }

    /**
     * Reads the last known status from the shared preferences
     */
    static PlaylistStatus readStatus( ContextWrapper context)
    {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // try to read the last known status from the shared preferences, and return it if possible
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

        if( prefs != null && prefs.contains( PLAYLIST_MANAGER_STATUS ))
            status = PlaylistStatus.valueOf( prefs.getString( PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() ));

        return status;
    }

    /**
     * Returns the prefix string used for the action names
     */
    public static String getActionPrefix()
    {
        // This matches the start of the action and broadcast names, but not the extra keys.
        return "com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.";
    }

    /**
     * Replaces the currently loaded playlist with the value provided.
     */
    static void setLoadedPlaylist( Playlist playlist)
    {
        // The field is static, so it is shared by every instance. The next EXPAND or SAVE works on
        // whatever is set here.
        loadedPlaylist = playlist;
    }

    /**
     * Attempts to save the given playlist to the file given if the filename is not null or empty and also the
     * playlist is not null. Updates the status based on the result of the operation.
     */
    private void savePlaylist(Playlist playlist,String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and is reported as
        // ERROR_SAVING with an error broadcast.
        if( playlist != null && filename != null && !"".equals( filename ))
        {
            setStatus( PlaylistStatus.SAVING );

            // This replaces the field, so a CANCEL arriving now targets the save loader.
            // onDestroy() skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus( PlaylistStatus.SAVED );

                Intent intent = new Intent();
                intent.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return; // skip the error handling below
            }
            catch(IOException problem)
            {
                problem.printStackTrace();
            }
        }

        // Reached both when the save was skipped and when it threw.
        setStatus( PlaylistStatus.ERROR_SAVING );

        // SEND BROADCAST to inform of failure to save
        broadcastError( filename,null );
    }

    /**
     * Updates the status setting in the shared preferences to the value given
     */
    private void setStatus( PlaylistStatus status)
    {
        // The field is set first because broadcastError() reads it. commit() writes synchronously,
        // so readStatus() sees the new value as soon as this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if( editor != null )
            {
                editor.putString( PLAYLIST_MANAGER_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message
     */
    private void broadcastError( String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the current status, so callers must call setStatus() before
        // broadcastError().
        intent.putExtra(PlaylistManager_EXTRA_STATUS, status.name() );

        if( filename != null )
            intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename );

        if( playlistId != null )
            intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast(intent);
    }


    // *************************************************
    // * Accessors/Mutators
    // *************************************************

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns true if we're currently expanding
     */
    static boolean isExpanding( ContextWrapper context)
    {
        // These checks read the stored status, not a running instance, so they work from any
        // context. They can report a status left behind by an instance that has stopped, such as
        // LOADING after a cancelled load.
        return (readStatus( context ) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if we're currently loading or still expanding a playlist
     */
    static boolean isLoadingOrExpanding( ContextWrapper context)
    {
        PlaylistStatus stat = readStatus( context );

        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if we're currently saving or still expanding a playlist
     */
    static boolean isSavingOrExpanding( ContextWrapper context)
    {
        PlaylistStatus stat = readStatus( context );

        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }


    // *************************************************
    // * Overrides
    // *************************************************

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate() runs before any intent is handled, so every broadcast below can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // a running save is left to finish
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // The expander is cancelled in any state except SAVING, unlike the loader above.
        if( expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles the queued LOAD, EXPAND and SAVE requests in the background, using the data in the intent to determine how
     * to behave.
     */
    @Override
    protected void onHandleIntent( Intent intent)
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            // *****************************************************************
            // ********************* LOAD

            if (Audio448986_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding()
                // reports true even for a request that then fails as ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                // Used only when the extra is absent; createLoadIntent() always passes 0.
                long maxAgeMillis = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                if (filename != null && !"".equals(filename))
                {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);

                    // cancelled is never reset, so once CANCEL arrives every later LOAD on this
                    // instance is reported as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (result != null)
                        {
                            // SEND BROADCAST to say we have loaded
                            if( result != null )
                            {
                                Intent success = new Intent();
                                success.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
                                success.addCategory(Intent.CATEGORY_DEFAULT);

                                // the playlist itself is kept in the static field, only its id goes on the intent
                                loadedPlaylist = result;
                                success.putExtra(PlaylistManager_EXTRA_FILENAME, filename );
                                success.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, result.id );

                                broadcastManager.sendBroadcast(success);
                            }
                        }
                        else
                        {
                            // SEND BROADCAST to say we have not loaded
                            Intent failure = new Intent();
                            failure.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
                            failure.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is the status loadPlaylist() left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader reported failure.
                            failure.putExtra(PlaylistManager_EXTRA_STATUS, status.name() );
                            failure.putExtra(PlaylistManager_EXTRA_FILENAME, filename );

                            broadcastManager.sendBroadcast(failure);
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename,null );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename,null );
                }
            }

            // *****************************************************************
            // ********************* EXPAND

            else if (Audio448986_EXPAND.equals(action))
            {
                setStatus( PlaylistStatus.EXPANDING );
                String newId = null;
                Playlist result = null;
                // Takes a snapshot of the static field, so a setLoadedPlaylist() during expansion
                // doesn't change the input.
                Playlist current = loadedPlaylist;

                if( current != null )
                {
                    newId = current.id;

                    // A missing extra yields 0, which is passed to getStringArray() as is.
                    int filesResId =      intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
                    int titlesResId =     intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename     = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist(), which reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING,false);

                    if (cancelled)
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null,current.id );
                        return;
                    }
                    else if (current != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in the field so that CANCEL and onDestroy() can reach the
                            // running expander.
                            expander = new Playlist.PlaylistExpander(current.id,current.title);
                            if( expander != null )
                            {
                                String[] files     = res.getStringArray(filesResId);
                                String[] titles    = res.getStringArray(titlesResId);
                                String[] descriptions=res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy the playlist's attributes into the expander
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.author = current.author;
                                expander.artist = current.artist;
                                expander.ownerClassName = current.ownerClassName;

                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation reported by the expander wins even if a result was built.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null,newId );
                    }
                    else
                    {
                        if (result != null)
                        {
                            setStatus( PlaylistStatus.EXPANDED );

                            // inform the audio service before the broadcast goes out
                            AudioService.onPlaylistExpanded(result);

                            // SEND BROADCAST to say we have expanded
                            if (result != null)
                            {
                                Intent success = new Intent();
                                success.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
                                success.addCategory(Intent.CATEGORY_DEFAULT);

                                // the playlist itself is kept in the static field, only its id goes on the intent
                                loadedPlaylist = result;
                                success.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(success);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED. The status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if( saveAfterExpanding )
                                savePlaylist(result,filename);
                        }
                        else
                        {
                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null,newId );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null,null );
                }
            }

            // *****************************************************************
            // ********************* SAVE

            else if (Audio448986_SAVE.equals(action))
            {
                // If no playlist is loaded, savePlaylist() turns this into ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist(loadedPlaylist,intent.getStringExtra( PlaylistManager_EXTRA_FILENAME ));
            }

            // *****************************************************************
            // ********************* CANCEL

            else if (Audio448986_CANCEL.equals(action))
            {
                // do nothing, CANCEL is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles CANCEL as soon as it arrives instead of queueing it behind the other requests.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives. The other requests wait on
        // the worker, so this is the only place a CANCEL can reach a load or expansion that is
        // running.
        if( intent != null && Audio448986_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;

            if( loader != null )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if( expander != null )
                expander.cancel();

            stopSelf();
        }

        // super still queues the CANCEL intent; onHandleIntent() receives it and ignores it.
        return super.onStartCommand( intent,  flags,  startId );
    }
}
