/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from four string-array resources, and saving it. Each job records
 * its progress in a PlaylistStatus that is persisted to private preferences, so the static query
 * methods can read it without a service instance. Results go out as local broadcasts, and the
 * loaded or expanded playlist is held in a static field that the other components read. A CANCEL
 * intent is handled in onStartCommand on the main thread, so it can flag the loader or expander
 * while a job is still running.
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

// Loads, expands and saves playlists on the service's worker thread.
public class Audio448972_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGEMENT_ACTION_PREFIX = "com.mivorio.dev742675.app874712.Audio448972.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGEMENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGEMENT_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGEMENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGEMENT_ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGEMENT_BROADCAST_PREFIX = "com.mivorio.dev742675.app874712.Audio448972.PlaylistManager.broadcast.";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGEMENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = PLAYLIST_MANAGEMENT_BROADCAST_PREFIX + "ERROR";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev742675.app874712.Audio448972.PlaylistManager";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; onHandleIntent uses it as the age limit when a LOAD
	 * intent carries no max-age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
	/**
	 * Mirrors the last status written by setStatus; broadcasts read this field, while the static
	 * queries read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist, setCurrentPlaylist and the EXPAND and SAVE jobs.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	// State
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio448972_PlaylistManager() {
		super("Audio448972_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * with no limit on the age of the loaded playlist.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		// Explicit component intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio448972_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns off the age check in loadPlaylist, unlike a missing extra, which falls back to
		// one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever the playlist is not usable; before doing so it sets STALE, NOT_FOUND
	 * or ERROR_LOADING so the caller's broadcast can carry the reason.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxLoadedPlaylistAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if ((loader != null)) {
			try {
				// The time is taken before load, so the age is measured against the moment loading
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				}
				else {
					long age = now - loader.timestamp;
					// A limit of 0 disables the check; with the one-day limit, a playlist
					// 90,000,000 ms old is stale, and a timestamp in the future (negative age)
					// also counts as stale.
					if ((maxLoadedPlaylistAge > 0L) && ((age < 0L) || (age > maxLoadedPlaylistAge))) {
						// Loaded playlist is too old.
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is read only after the age check passes, and AudioService
						// is told before the LOADED broadcast goes out.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/** Gets the last status stored in the preferences, or UNKNOWN if none was stored. */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_PREFERENCE_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return Audio448972_PlaylistManager.PLAYLIST_MANAGEMENT_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty arguments, or an IOException from save, end with ERROR_SAVING and an ERROR
	 * broadcast; success ends with SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist so it can write it out; onDestroy skips
			// cancelling it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}
	
	/** @param status The new status to set */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the failure status first; the filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so any component with a
	 * Context can call them.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so a half-written file is not abandoned; a loader that is
		// only pending or running a load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day; createLoadIntent passes 0 to mean
				// no limit.
				final long maxLoadedPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFilename, maxLoadedPlaylistAge);
					// Checked after loading, because onStartCommand may have flagged the service,
					// loader or expander from the main thread during the load.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist == null) {
						Intent failedIntent = new Intent();
						failedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failedIntent.putExtra(EXTRA_STATUS, status.name());
						failedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(failedIntent);
					}
					else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before broadcasting, so receivers that
						// call getCurrentPlaylist get the new one.
						Audio448972_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot of the static field so the whole job works on one
				// playlist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing extras default to 0, which names no resource, so callers need to
					// pass all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = (!("".equals(playlistFilename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// The flag set by a CANCEL intent stops the job before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] playlistFiles = res.getStringArray(filesResId);
									String[] playlistTitles = res.getStringArray(titlesResId);
									String[] playlistDescriptions = res.getStringArray(descriptionsResId);
									String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist so the expanded
									// one keeps its description, image, author, artist and owner.
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.artist = playlist.artist;
									expander.ownerClassName = playlist.ownerClassName;
									// The four arrays go to the expander, and build produces the
									// new playlist.
									expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the null result, because a cancelled
					// expansion may also yield no playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers read the expanded playlist, and
						// before the save so the saved copy matches it.
						Audio448972_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// The save runs on the same worker thread, so PLAYLIST_SAVED always
						// follows PLAYLIST_EXPANDED.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever static playlist is current; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/* This is called before onHandleIntent so that we can set attributes that affect processing in the latter */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before queued intents reach
		// onHandleIntent, so a cancel can reach work already in progress.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels any pending or running loader or
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
