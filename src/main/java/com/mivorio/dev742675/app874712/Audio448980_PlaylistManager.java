/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent, and its extras carry the filename, a maximum age or string-array resource ids. A
 * successful load or expand replaces the static currentPlaylist, which later expand and save
 * requests take as their input and other classes read through getCurrentPlaylist. Progress is
 * stored as a PlaylistStatus in both a field and SharedPreferences, so the static helpers can
 * query it without a service instance. A cancel intent is intercepted in onStartCommand before it
 * is queued, and stops any running loader or expander.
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

public class Audio448980_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast strings share this prefix, and getActionPrefix hands it to other
	 * classes.
	 */
	private static final String ACTION = "com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION + "action.CANCEL";

	private static final String BROADCAST = ACTION + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	/**
	 * Extra keys use a different prefix from the actions, and the FILENAME, STATUS and PLAYLIST_ID
	 * keys appear in outgoing broadcasts as well as incoming intents.
	 */
	private static final String EXTRA = "com.mivorio.dev742675.app874712.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	/**
	 * This preferences file holds the single STATUS key that setStatus writes and readStatus
	 * reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev742675.app874712.Audio448980.PlaylistManager";

	/**
	 * This default applies only when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 ×
	 * 1000 = 86,400,000 ms, widened to long at use.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // 24 hours

	/**
	 * The field is static, so it outlives each service instance. It is set on a successful load or
	 * expand or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because the main thread touches them in onStartCommand and
	 * onDestroy while the worker thread runs onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio448980_PlaylistManager() {
		super("Audio448980_PlaylistManager");
	}
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so the file is accepted however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio448980_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Returns null on cancellation, failure, staleness or a read error. When the loader reports
	 * cancelled or failed, the status is left untouched for onHandleIntent to judge.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// This time is taken before the load starts, so the age is measured from when loading
			// began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			long age = now - loader.timestamp;
			// A negative age means the stored timestamp is ahead of the clock, and both that and
			// an age over the limit count as stale. Example: with a limit of 86,400,000 and an age
			// of 90,000,000, the result is STALE and null.
			if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The body is read only after the age check passes. AudioService is told of the new
			// playlist before onHandleIntent publishes it as currentPlaylist.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is
			// its subclass, so a missing file gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Returns null if nothing is loaded yet. Id, title, artist, description, image URL and author are
	 * copied from currentPlaylist.
	 */
	private Playlist expandPlaylist(Intent intent, Resources resources) {
		Playlist playlist = null;
		if (currentPlaylist == null || resources == null)
			return playlist;

		// Extract a template (a playlist that's already been loaded and parsed) and the info needed
		// to parse the additional item templates from string resource arrays.
		int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		// Each id falls back to 0 when its extra is absent, and the four arrays are passed to the
		// expander in this same order.
		int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		// The expander is kept in the field so that onDestroy and onStartCommand can cancel it
		// while expand runs.
		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		if (expander == null)
			return playlist;

		String[] files = resources.getStringArray(filesId);
		String[] titles = resources.getStringArray(titlesId);
		String[] descriptions = resources.getStringArray(descriptionsId);
		String[] trackTypes = resources.getStringArray(trackTypesId);
		expander.artist = currentPlaylist.artist;
		expander.description = currentPlaylist.description;
		expander.imageUrl = currentPlaylist.imageUrl;
		expander.author = currentPlaylist.author;
		expander.ownerClassName = currentPlaylist.ownerClassName;
		// Expand takes the four parallel arrays, and build yields the result, which this method
		// returns without assigning currentPlaylist.
		playlist = expander.expand(files, titles, descriptions, trackTypes).build();

		return playlist;
	}
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a wrapping loader, and PLAYLIST_SAVED is broadcast
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is stored in the field, which onDestroy leaves alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast an intent to notify interested receivers that the playlist is saved.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Reads the last persisted status, which may have been written by an earlier service instance,
	 * and returns UNKNOWN when nothing is stored. valueOf needs an enum constant name, which is
	 * what setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * Like the two helpers below, this reads preferences, so any ContextWrapper can check for work
	 * in progress.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding (ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding (ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	public static String getActionPrefix() {
		return ACTION;
	}
	/**
	 * The field is updated first so that broadcasts built afterwards carry the new status. The
	 * synchronous commit then makes the value visible to readStatus once this call returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor ed = sp.edit();
		if (ed != null) {
			ed.putString("STATUS", s.name());
			ed.commit();
		}
	}
	/** Broadcasts the current status as an error.
	 *
	 * @param filename The optional filename of the playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whatever status was set last, so callers set the specific
		// error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcaster is created here because the worker thread sends broadcasts only after
		// onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy () {
		// Cancel any loading or expanding that is still in progress.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Because of the SAVING check above, a loader that is performing a save is not marked
			// cancelled.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent when the service is restarted.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra yields the 24-hour default, while createLoadIntent sets 0, which
			// turns the check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation takes priority over the result: even a playlist that was read
			// successfully is discarded, and CANCELLED_LOADING is broadcast as an error.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The not-loaded broadcast carries whatever status loadPlaylist left, such as STALE or
			// NOT_FOUND.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			}

			// Broadcast an intent to notify interested receivers that the playlist is loaded.
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before sending, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(i);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs an already loaded playlist to serve as its template.
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so saving then depends only on the boolean
			// extra, and savePlaylist turns the null name into ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist;
			// Once a cancel has set the flag in this instance, every later expand request exits
			// here without expanding.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				playlist = null;
				return;
			}
			else {
				playlist = expandPlaylist(intent, getResources());
			}
			// A cancel that arrives while expand runs is caught here, and the result is dropped
			// without touching currentPlaylist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist is
				// replaced just below.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast an intent to notify interested receivers that the playlist is expanded.
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}

				// Save the expanded playlist, if requested.
				if (saveAfterExpanding) {
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, saveFilename);
				}
			}
			else {
				// This branch is reached when resources were unavailable or the expander produced
				// null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// This saves whatever currentPlaylist holds, and a null one leads to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Marking the loader CANCELLED makes the isCancelled checks in loadPlaylist and
				// onHandleIntent see the cancellation.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// After stopSelf, onDestroy repeats the cancellation for anything still running or
				// pending. The cancel intent is still passed to super, queued, and ignored by
				// onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
