/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time. Each of these requests records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so the static helpers can report progress from any context without a
 * service instance. Results reach the app through local broadcasts carrying the filename, playlist
 * id or status name, and through the static currentPlaylist, which load and expand replace. Cancel
 * intents are acted on in onStartCommand on the main thread, setting flags and loader or expander
 * state that the worker checks after each step. An expand works on whatever playlist is current
 * and can chain into a save.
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

public class Audio448530_PlaylistManager extends IntentService {

	
	/**
	 * Request actions; an intent with any other action is ignored by both onHandleIntent and
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.";
	public static String getExtraPrefix() {
		return EXTRA_PREFIX;
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
	 * each with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Keys shared by request intents and broadcasts; EXTRA_STATUS holds a PlaylistStatus name that
	 * PlaylistStatus.valueOf can turn back into the constant.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS";
	/**
	 * Milliseconds; 0 or a negative value turns the staleness check off, and an absent extra means
	 * one day.
	 */
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file that holds only the last status name, under the key STATUS.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev742675.app874712.Audio448530.PlaylistManager";
	
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread by onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean isCancelled;
	
	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE operate on it,
	 * and callers reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The simple class name becomes the name of the IntentService worker thread.
	 */
	public Audio448530_PlaylistManager() {
        super(Audio448530_PlaylistManager.class.getSimpleName());
    }

	
	/**
	 * Puts a max age of 0, so loadPlaylist accepts the saved file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) { 
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448530_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
	

	/**
	 * A null playlist, a null or empty name, or an IOException from save all end in ERROR_SAVING
	 * plus a BROADCAST_ERROR carrying the filename. Storing the loader in playlistLoader lets
	 * onDestroy see it; onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) return;
			
			try {
				playlistLoader.save(this, fileName);
				// The status is committed before the broadcast, so a receiver calling getStatus
				// already sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(intent);
				
				success = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	
	/**
	 * Returns UNKNOWN until setStatus has stored something. A stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	
	/**
	 * Updates the field used in broadcast extras and persists the name with commit, which writes
	 * synchronously, so the stored value is in place before the caller's next broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * EXTRA_STATUS takes the current status, so callers set the failure status first; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * Returns the playlist only when the load finished without cancellation or failure and within
	 * maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; after a
	 * cancelled or failed load it leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) return result;
		
		try {
			// Age is measured from the moment loading began, not when it ended.
			final long loadStartAt = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			
			if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = loadStartAt - playlistLoader.timestamp;
				// Example: loadStartAt 90,000,000 and a timestamp of 2,000,000 give an age of
				// 88,000,000, above the one-day 86,400,000, so the result is STALE. A timestamp
				// later than loadStartAt gives a negative age, which is also STALE. With maxAge 0
				// this check is skipped.
				if(maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent makes the result
					// currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * These checks read the persisted status, so they work from any ContextWrapper and reflect the
	 * last committed value.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent; every broadcast depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, a running or pending loader is marked CANCELLED and a
		// running or pending expander is cancelled, so work still on the worker thread sees the
		// cancellation.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (
				playlistLoader.isRunning() || 
				playlistLoader.isPending()
			)) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(playlistExpander != null && (
				playlistExpander.isRunning() || 
				playlistExpander.isPending()
			)) playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				// Load playlist
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 3600 * 1000 = 86,400,000 ms applies only when the extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 3600 * 1000); // Um dia
				
				if(fileName == null || "".equals(fileName)) {
					// Erro: o nome do arquivo é nulo ou vazio
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {

					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					
					// Cancellation wins over a result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING through BROADCAST_ERROR.
					if(isCancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so a receiver calling
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
							}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			} else if(ACTION_EXPAND.equals(action)) {
				// Expande a playlist corrente com os arrays de recursos indicados no Intent.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taking a local copy of the static keeps the whole expansion on one playlist even
				// if setCurrentPlaylist is called meanwhile.
				Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist != null) {
					String id = originalPlaylist.id;
					// Each id must name a string array resource; an absent extra gives 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this point skips building entirely.
					if(isCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else if(originalPlaylist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if(playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								
								// The expander starts from the original's id, title and attributes;
								// only the four arrays are new.
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.artist = originalPlaylist.artist;
								playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Checked again after expand because onStartCommand can cancel from the main
					// thread while the expander runs; errors carry the original id and no
					// filename.
					if(isCancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the expanded playlist before currentPlaylist switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the broadcast, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if(ACTION_SAVE.equals(action)) {
				// Salva a playlist corrente
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the last load or expand left current.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if(ACTION_CANCEL.equals(action)) {
				// O cancelamento é tratado em onStartCommand.
				
			} 
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so these flags reach the worker even while it is inside
				// a long load or expand.
				isCancelled = true;
				if(playlistLoader != null) { 
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
