/*
 * Runs playlist loading, expanding and saving as a queue of intents handled one at a time on a
 * worker thread, and reports each outcome through local broadcasts. A load reads a saved playlist
 * through a Playlist.PlaylistLoader and hands it to AudioService. An expand builds a larger
 * playlist with a Playlist.PlaylistExpander and can save it. The static lastPlaylist links these
 * steps, so an expand or save needs an earlier load or a call to setLastPlaylist. Each status
 * change is committed to SharedPreferences for other components to read, and ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach work already running.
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

public class Audio448973_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share this prefix; getActionPrefix returns it.
   */
  public static final String ACTION_PREFIX = "com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.",
      ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
      ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
      ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
      ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this app's process get them; each
   * carries CATEGORY_DEFAULT.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
      BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Extras use a shorter prefix than actions and broadcasts
  static final String EXTRA_PREFIX = "com.mivorio.dev742675.app874712.PlaylistManager.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * When absent, a load uses DAY_IN_MS; zero or less accepts a saved playlist of any age.
   */
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Holds a PlaylistStatus name, sent on not-loaded and error broadcasts.
   */
  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


  /**
   * Status lives in this preferences file so readStatus can check it from any ContextWrapper
   * without reaching this service.
   */
  static final String SHARED_PREFS_NAME = "com.mivorio.dev742675.app874712.Audio448973.PlaylistManager";
  static final String SHARED_PREFS_STATUS = "STATUS";

  // Default maximum age of a loaded playlist: one day
  static final long DAY_IN_MS = 86400000L;

  /**
   * Volatile because onStartCommand and onDestroy use these on the main thread while
   * onHandleIntent replaces them on the worker thread; playlistStore serves both loads and saves,
   * so it holds whichever ran last.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander expander;

  private volatile boolean cancelled;                        //Whether the user asked to cancel loading or expanding
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives this instance, which stops when its queue empties; the next load, expand
   * or save still sees it.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * A maximum age of zero makes loadPlaylist accept whatever is saved under filename, however old.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio448973_PlaylistManager.ACTION_LOAD, null, context, Audio448973_PlaylistManager.class);
    intent.putExtra(Audio448973_PlaylistManager.EXTRA_FILENAME, filename);
    intent.putExtra(Audio448973_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) (0));
    return intent;
  }

  public Audio448973_PlaylistManager() {
    super("Audio448973_PlaylistManager");        //$NON-NLS-1$
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path in onHandleIntent, savePlaylist and broadcastError uses this manager,
    // so it must exist before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // While status is SAVING the loader holds a save, and it is not marked cancelled here.
    if(status != PlaylistStatus.SAVING && playlistStore != null) {
      if(playlistStore.isPending() || playlistStore.isRunning())
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if(expander != null) {
      if(expander.isPending() || expander.isRunning())
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent == null)
      return;
    final String action = intent.getAction();
    if(ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MS);
      // A null filename gives an error broadcast with no filename extra; an empty one includes it.
      if(filename != null && !"".equals(filename)) {
        final Playlist p = loadPlaylist(filename, maxAgeMS);
        // The result counts only if no cancel came through onStartCommand and neither worker was
        // marked cancelled.
        if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
          if(p != null) {
            if(p != null) {
              final Intent activityIntent = new Intent();
              activityIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored so a later expand or save works on this playlist.
              lastPlaylist = p;
              activityIntent.putExtra(EXTRA_FILENAME, filename);
              activityIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(activityIntent);
            }
          }
          else {
            // Reached with status set by loadPlaylist, such as STALE or NOT_FOUND, or still
            // LOADING if the loader failed without throwing.
            final Intent activityIntent = new Intent();
            activityIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
            activityIntent.putExtra(EXTRA_STATUS, status.name());
            activityIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(activityIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    }
    else if(ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist p = lastPlaylist;
      if(p != null) {
        final String playlistToExpandId = p.id;
        // Each id names a string array resource; 0 is the default when the extra is missing.
        final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off whatever the flag says; a missing filename keeps the
        // flag, and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expanded = null;
        // Checked before building anything so a cancel already received skips the resource reads.
        if(cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          return;
        }
        else if(p != null) {
          final Resources res = getResources();
          if(res != null) {
            // The expander takes its id, title and metadata from the loaded playlist, so the
            // expanded one keeps them.
            expander = new Playlist.PlaylistExpander(p.id, p.title);
            if(expander != null) {
              final String[] files = res.getStringArray(filesID);
              final String[] titles = res.getStringArray(titlesID);
              final String[] descriptions = res.getStringArray(descriptionsID);
              final String[] trackTypes = res.getStringArray(trackTypesID);
              expander.artist = p.artist;
              expander.description = p.description;
              expander.imageUrl = p.imageUrl;
              expander.author = p.author;
              expander.ownerClassName = p.ownerClassName;

              expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked after expand returns because a cancel can arrive from the main thread while
        // expansion runs.
        if(expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpandId);
        }
        else if(expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(expanded);
          if(expanded != null) {
            final Intent activityIntent = new Intent();
            activityIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = expanded;
            activityIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(activityIntent);
          }

          // Saving comes after the expanded broadcast, so status moves from EXPANDED to SAVING and
          // then SAVED or ERROR_SAVING.
          if(saveAfterExpanding)
            savePlaylist(expanded, saveFilename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistToExpandId);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if(ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever lastPlaylist holds; if it is null or the filename is missing or empty,
      // savePlaylist reports ERROR_SAVING.
      savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if(ACTION_CANCEL.equals(action)) {}
  }

  /**
   * Returns the loaded playlist only when the loader neither failed nor was cancelled and the data
   * is fresh enough; every other path returns null with the status set to the reason, or left at
   * LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMS) {
    Playlist p = null;
    // A new loader each call, stored in the field so a cancel from onStartCommand or onDestroy
    // reaches it.
    playlistStore = new Playlist.PlaylistLoader();
    if(playlistStore != null) {
      long now = 0;
      try {
        now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
          final long age = now - playlistStore.timestamp;
          // With the one-day default, a playlist saved an hour ago has age 3600000 and is FRESH; a
          // timestamp later than now gives a negative age and is STALE.
          if(maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
            p = playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
          }
          else {
            setStatus(PlaylistStatus.STALE);
            p = null;
          }
        }
      }
      catch(FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }

  /**
   * Sends BROADCAST_PLAYLIST_SAVED on success; invalid arguments and write failures both fall
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist p, String filename) {
    if(p != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a fresh loader and replaces the field, so a later cancel targets
      // this save.
      playlistStore = new Playlist.PlaylistLoader(p);
      if(playlistStore == null)
        return;
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent activityIntent = new Intent();
        activityIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
        activityIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(activityIntent);
        return;
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null)
      if(ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if(playlistStore != null)
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null)
          expander.cancel();
        // super still queues the cancel intent, and onHandleIntent does nothing with it.
        stopSelf();
      }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Reports the current status, adding filename and playlist id only when each is non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    final Intent activityIntent = new Intent();
    activityIntent.setAction(BROADCAST_ERROR);
    activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
    activityIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
      activityIntent.putExtra(EXTRA_FILENAME, filename);
    if(playlistID != null)
      activityIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(activityIntent);
  }

  private void setStatus(PlaylistStatus newStatus) {
    // Set in memory for the broadcasts and persisted for readStatus; commit writes synchronously,
    // so the stored value is current on return.
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if(prefs != null) {
      final SharedPreferences.Editor e = prefs.edit();
      if(e != null) {
        e.putString(SHARED_PREFS_STATUS, newStatus.name());
        e.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if(prefs != null && prefs.contains(SHARED_PREFS_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Lets other components supply the playlist that ACTION_EXPAND and ACTION_SAVE work on without a
   * prior load.
   */
  static void setLastPlaylist(Playlist p) {
    lastPlaylist = p;
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status, so it reflects the last setStatus call even when this service is
   * not running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}
