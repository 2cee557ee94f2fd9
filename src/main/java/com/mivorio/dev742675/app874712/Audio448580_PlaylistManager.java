/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the Intent action. Each step writes a PlaylistStatus both to a volatile field and to
 * SharedPreferences, so other components can poll it through the static read helpers. The newest
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, and each
 * outcome is announced with a local broadcast. Cancel requests are caught in onStartCommand on the
 * main thread before they are queued, so they can stop a loader or expander that the worker thread
 * is running.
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

public class Audio448580_PlaylistManager extends IntentService
{
	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Sends the service's local broadcasts */
	private LocalBroadcastManager broadcaster;
	/** Set when a cancel request has been received */
	private volatile boolean cancelled;

	/** Playlist loader (also used to save playlist) */
	private volatile Playlist.PlaylistLoader loader;

	/** Playlist expander */
	private volatile Playlist.PlaylistExpander expander;


	/** The playlist that is available for other activities to read from */
	private static Playlist sharedPlaylist;


	public Audio448580_PlaylistManager()
	{
		super("Audio448580_PlaylistManager");
	}


	/**
	 * Prefix for action and broadcast names; the extra keys are written out in full and are not
	 * built from it.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev742675.app874712.Audio448580.PlaylistManager.";
	}


	/**
	 * Generate an Intent to load a playlist
	 * @param context Context of the caller
	 * @param filename Playlist filename
	 * @return An Intent to load a playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio448580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * Load a playlist from a local file
	 * @param filename The local filename to load the playlist from.
	 * @param maxAge If positive, the playlist will only be loaded if it was created no more than this many milliseconds ago.
	 * @return The loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				final long timeNow = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					final long ageInMillisecs = timeNow - this.loader.timestamp;
					// For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before
					// timeNow, the age exceeds maxAge and the status becomes STALE. A negative
					// age, meaning a timestamp after timeNow, is rejected whenever maxAge is
					// positive.
					if ((maxAge <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAge)))
					{
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Called only for a fresh playlist, before the manager's own broadcast is
						// sent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// The content of the playlist is too old; time to fetch a new copy
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Returns the last status stored by the service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev742675.app874712.Audio448580.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			final String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(statusString);
		}
		return value;
	}


	/**
	 * Set the playlist held locally by this service.
	 * @param playlist The playlist to hold
	 */
	static void setSharedPlaylist(final Playlist playlist)
	{
		Audio448580_PlaylistManager.sharedPlaylist = playlist;
	}


	/**
	 * Save a playlist
	 * @param playlist The playlist to save
	 * @param filename The filename to use
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set status to "saving"
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null)
		{
			try
			{
				this.loader.save(this, filename);
				// Set status to "saved"
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist saved message
				final Intent intent = new Intent();
				intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus aStatus)
	{
		this.status = aStatus;

		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev742675.app874712.Audio448580.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * The STATUS extra carries the current status, so every caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}


	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}


	/**
	 * These helpers read the persisted status, not the field, so they report the last state
	 * written, even if this instance is gone.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a load or expansion that is running or pending is
		// stopped.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				// Read in data for the playlist
				final String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
				// Without the extra the default max age is 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel that arrived during the load wins over any result, even a loaded
				// playlist.
				if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Broadcast success
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent successIntent = new Intent();
							successIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getSharedPlaylist gets this playlist.
							sharedPlaylist = playlist;
							successIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
							successIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(successIntent);
						}
					}
					else
					{
						// Broadcast failure
						final Intent failureIntent = new Intent();
						failureIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						failureIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
						failureIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(failureIntent);
					}
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Expand playlist
					final int filesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test here; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources res = this.getResources();
							if (res != null)
							{
								// Held in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] types = res.getStringArray(typesResId);

									// Copies the source playlist's metadata so the expanded
									// playlist keeps it.
									this.expander.description = playlist.description;
									this.expander.imageUrl = playlist.imageUrl;
									this.expander.author = playlist.author;
									this.expander.artist = playlist.artist;
									this.expander.ownerClassName = playlist.ownerClassName;

									expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();

								}
							}
						}
					}

					// Checked after expand returns, because a cancel from onStartCommand can
					// arrive while it runs.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						// update status to cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast success
						if (expandedPlaylist != null)
						{
							final Intent intentSuccess = new Intent();
							intentSuccess.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							sharedPlaylist = expandedPlaylist;
							intentSuccess.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(intentSuccess);
						}

						// Saving happens after the success broadcast, so receivers hear
						// PLAYLIST_EXPANDED before any PLAYLIST_SAVED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else
				{
					// No shared playlist exists yet, so playlistId is still null and the error
					// broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist either sets SAVING again or switches to ERROR_SAVING at once when
				// its input is invalid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME"));
			}
			else if ((getPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		boolean cancel = false;
		if ((intent != null) && ((getPrefix() + "action.CANCEL").equals(intent.getAction())))
			cancel = true;
		if (cancel)
		{
			// The flag is set first, so the worker sees the cancel at its next check even if the
			// loader or expander has not been created yet.
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		// The CANCEL Intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
