/*
 * Runs playlist loading, expansion and saving as a background service, recording each step's
 * status in shared preferences and reporting the outcome as local broadcasts. Callers send LOAD,
 * EXPAND or SAVE intents, which onHandleIntent handles one at a time on the worker thread.
 * Successful loads and expansions store the result in a static field, which later EXPAND and SAVE
 * requests read. A CANCEL intent is acted on in onStartCommand before it is queued: it sets a
 * flag, cancels any loader or expander in the fields, and stops the service. Other components
 * check progress through the static status helpers, which read the persisted status rather than
 * the instance field.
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

public class Audio448535_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.broadcast.ERROR";

	public static final String SHARED_PREFS_FILE = "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the value last written by setStatus. The worker thread writes it, while onDestroy
	 * reads it and onStartCommand touches the other volatile fields from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it is shared by every instance of the service and outlives a stopped service for
	 * as long as the process lives. It is written on successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio448535_PlaylistManager() {
		super("Audio448535_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev742675.app874712.Audio448535.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age test, because it accepts any file when
	 * maxAgeMillisecs <= 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio448535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);	// Max Age = 0 means ignore caching
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise the stored text must be an
	 * enum constant name, which setStatus guarantees by writing name(), or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusValue);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well, because an expand request with save-after-expanding calls
	 * savePlaylist within the same handling.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is running, the loader field holds the saving loader, so it is left alone. In
	 * every other status, a pending or running loader is marked CANCELLED, and a pending or
	 * running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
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
				// If the extra is missing, the default age limit is 86,400,000 ms, which is 24
				// hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing filename fails at once. A null filename leaves the filename
				// extra out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, so a cancelled request
					// reports CANCELLED_LOADING even when a playlist was read.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result != null) {
						// Broadcast result for LOADED
						if (result != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(resultIntent);
						}
					}
					else {
						// Broadcast result for FAILED
						Intent resultIntent = new Intent();
						// status holds the reason set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader failed without an exception, it is still
						// LOADING.
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist toBeExpanded = currentPlaylist;
				if (toBeExpanded != null) {
					final String playlistId = toBeExpanded.id;
					// All four ids are needed. A missing extra gives 0, which getStringArray
					// cannot resolve, so it throws Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter =	!"".equals(filename) &&
												intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					} else if (toBeExpanded != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field rather than a local so that onStartCommand and
							// onDestroy can cancel it while expand runs.
							this.expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								Playlist.PlaylistExpander playlistExpander = this.expander;
								// Carry the attributes over so the expanded playlist keeps them
								// from the old one.
								playlistExpander.description = toBeExpanded.description;
								playlistExpander.imageUrl = toBeExpanded.imageUrl;
								playlistExpander.author = toBeExpanded.author;
								playlistExpander.artist = toBeExpanded.artist;
								playlistExpander.ownerClassName = toBeExpanded.ownerClassName;
								// The four arrays are passed in parallel, one entry per track.
								expandedPlaylist =	playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion finishes, so a cancel that arrives during expand is
					// reported as CANCELLED_EXPANDING and the result is dropped.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. currentPlaylist is
						// only replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast result
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						if (saveAfter) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED
							// does not stay the final status.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, this is null and savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads without cancellation or failure and is young
	 * enough. Each other outcome returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loaderStartTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// First check if date is OK
					final long filenameTimeStampMillisecs = loaderStartTimeMillisecs - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (filenameTimeStampMillisecs >= 0 && filenameTimeStampMillisecs <= maxAgeMillisecs)) {
						// Only a fresh file is read; AudioService is told of the playlist before
						// the LOADED broadcast is sent.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (	playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later CANCEL marks this saving loader as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast result
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(resultIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends whatever status was set just before the call, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast result
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(resultIntent);
	}

	/**
	 * The field is updated before the preferences. commit writes synchronously, so readStatus in
	 * other components sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

}
