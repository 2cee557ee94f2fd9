/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Load runs a
 * Playlist.PlaylistLoader and checks the saved playlist's age. Expand applies four string-array
 * resources to the static current playlist through a Playlist.PlaylistExpander. Save writes the
 * current playlist through a loader. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static readStatus helpers can report progress to other
 * components. Cancel intents are caught in onStartCommand, on the main thread, which flags the
 * service and cancels the active loader or expander.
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

public class Audio448978_PlaylistManager
    extends IntentService {

  // public constants
  public static final String ACTION_PREFIX = "com.mivorio.dev742675.app874712.Audio448978.PlaylistManager.";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String EXTRA_PREFIX = "com.mivorio.dev742675.app874712.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String PREFS_NAME = "com.mivorio.dev742675.app874712.Audio448978.PlaylistManager";
  /**
   * Key under which updateStatus stores the name of the latest PlaylistStatus, read back by
   * readStatus.
   */
  public static final String PREF_STATUS = "STATUS";

  // private fields
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it survives between service instances; it is replaced only after a successful load
   * or expansion and is read by the expand and save actions.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by a cancel intent and never reset in this class, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value;
  }

  /**
   * These helpers read the persisted status rather than the instance field, so they work from any
   * component even when the service is not running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
   * name would make valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(
          PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD,
        null,
        context,
        Audio448978_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist of any age
    // is accepted; intents without this extra fall back to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Audio448978_PlaylistManager() {
    super("Audio448978_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast path uses this manager, and onHandleIntent only runs after onCreate.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // savePlaylist reuses the loader field, so while saving the loader is left alone and the save
    // can finish; an active expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Written before the filename is checked, so readers briefly see LOADING even for requests
        // that are rejected below.
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86400000 ms, one day, when the extra is absent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(
              filename,
              maxAgeMillis);
          // A cancel may arrive through onStartCommand while loadPlaylist runs, so both the
          // service flag and each worker's own cancelled state are checked before any success is
          // reported.
          if (!cancelled
              && (loader == null || !loader.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            // A null playlist here leaves the status NOT_FOUND, STALE or ERROR_LOADING as set by
            // loadPlaylist, or LOADING when the loader reported failure. The NOT_LOADED broadcast
            // carries that status name so listeners can tell these cases apart.
            if (playlist != null) {
              if (playlist != null) {
                // create and send a broadcast to notify listeners
                Intent notice = new Intent();
                notice.setAction(BROADCAST_PLAYLIST_LOADED);
                notice.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
                // the new playlist.
                currentPlaylist = playlist;
                notice.putExtra(
                    EXTRA_FILENAME,
                    filename);
                notice.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlist.id);
                broadcaster.sendBroadcast(notice);
              }
            } else {
              // create and send a broadcast to notify listeners
              Intent notice = new Intent();
              notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notice.addCategory(Intent.CATEGORY_DEFAULT);
              notice.putExtra(
                  EXTRA_STATUS,
                  this.status.name());
              notice.putExtra(
                  EXTRA_FILENAME,
                  filename);
              broadcaster.sendBroadcast(notice);
            }
          } else {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(
                filename,
                null);
          }
        } else {
          // Reached for a missing or empty filename.
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(
              filename,
              null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist kept from an earlier load or expansion; when none
        // exists, the request ends with ERROR_EXPANDING below.
        Playlist playlist = currentPlaylist;

        Playlist expandedPlaylist = null;
        if (playlist != null) {
          final String playlistID = playlist.id;
          // Each of these four extras is the resource ID of a string array that is passed to the
          // expander.
          final int filesResID = intent.getIntExtra(
              EXTRA_FILES_RES_ID,
              0);
          final int titlesResID = intent.getIntExtra(
              EXTRA_TITLES_RES_ID,
              0);
          final int descriptionsResID = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID,
              0);
          final int trackTypesResID = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID,
              0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, so the flag alone decides; savePlaylist then
          // rejects the null name. For example, a null filename with the flag true ends in
          // ERROR_SAVING after a successful expansion.
          final boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(
                  EXTRA_SAVE_AFTER_EXPANDING,
                  false);
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null,
                playlist.id);
          } else {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Stored in the field so onStartCommand or onDestroy can cancel it while expand
                // runs.
                expander = new Playlist.PlaylistExpander(
                    playlist.id,
                    playlist.title);
                if (expander != null) {
                  String[] filesList = resources.getStringArray(filesResID);
                  String[] titlesList = resources.getStringArray(titlesResID);
                  String[] descriptionsList = resources.getStringArray(descriptionsResID);
                  String[] trackTypesList = resources.getStringArray(trackTypesResID);
                  // Carry the attributes and the repeat mode over so expanding does not reset
                  // them.
                  expander.description = playlist.description;
                  expander.repeatMode = playlist.repeatMode;
                  expander.imageUrl = playlist.imageUrl;
                  expander.author = playlist.author;
                  expander.ownerClassName = playlist.ownerClassName;
                  expandedPlaylist = expander.expand(
                      filesList,
                      titlesList,
                      descriptionsList,
                      trackTypesList).build();
                }
              }
            }
          }
          // A cancelled expander takes priority, even when expand still returned a playlist.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(
                null,
                playlistID);
          } else if (expandedPlaylist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the expanded playlist before listeners receive the
            // broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              // create and send a broadcast to notify listeners
              Intent notice = new Intent();
              notice.setAction(BROADCAST_PLAYLIST_EXPANDED);
              notice.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              notice.putExtra(
                  EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcaster.sendBroadcast(notice);
            }
            // The save runs synchronously on the same worker thread, so the status moves from
            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(
                  expandedPlaylist,
                  filename);
            }
          } else if (!cancelled) {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(
                null,
                playlistID);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(
              null,
              null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again and does its own checks for a null playlist and an empty
        // filename.
        updateStatus(PlaylistStatus.SAVING);
        savePlaylist(
            currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService runs queued intents one at a time, so a cancel is acted on here on the main
    // thread instead of waiting behind the running job. The intent is still passed to super and
    // reaches onHandleIntent as a no-op.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // User requested cancel so we want to stop
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null without changing the status when the loader is cancelled or fails. Otherwise the
   * status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent loading does not count toward the age.
        final long beforeLoadingTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          return null;
        }
        long ageMillis = beforeLoadingTime - loader.timestamp;
        // For example, with a max age of 86400000 and a saved timestamp 25 hours old, the age is
        // 90000000, which is over the limit, so the result is STALE. A timestamp later than now
        // gives a negative age, which is also treated as stale.
        if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.readPlaylist(this);
        updateStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    Playlist result = playlist;
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
        || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(
          filename,
          null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    // assign a loader that can save our playlist
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      // create and send a broadcast to notify listeners
      Intent notice = new Intent();
      notice.setAction(BROADCAST_PLAYLIST_SAVED);
      notice.addCategory(Intent.CATEGORY_DEFAULT);
      notice.putExtra(
          EXTRA_FILENAME,
          filename);
      broadcaster.sendBroadcast(notice);
    } catch (IOException e) {
      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(
          filename,
          null);
    }
  }

  private void updateStatus(PlaylistStatus status) {
    // The field is set first because broadcastError reads it. commit writes synchronously, so
    // readStatus sees the new value before any following broadcast is sent.
    this.status = status;
    // keep the status updated using shared preferences
    SharedPreferences prefs = getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(
            PREF_STATUS,
            status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra comes from the field, so callers call updateStatus before this; the filename
   * and playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    // create and send a broadcast to notify listeners
    Intent notice = new Intent();
    notice.setAction(BROADCAST_ERROR);
    notice.addCategory(Intent.CATEGORY_DEFAULT);
    notice.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      notice.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      notice.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(notice);
  }
}
