/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the job by the intent action built on getActionPrefix(). Each job reports its progress
 * through setStatus, which keeps the status in a field and in private SharedPreferences so the
 * static readStatus helpers can answer other components. Each job ends with a local broadcast such
 * as PLAYLIST_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. Load and expand jobs store their
 * result in a static field that callers share, and expand and save jobs start from it. Cancel
 * requests skip the queue in onStartCommand and flag the loader and expander the worker is using.
 */
package com.mivorio.dev742675.app874712;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449006_PlaylistManager extends IntentService
{

	/**
	 * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * it, and onDestroy checks it so a save in progress is not flagged cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread by a cancel request and read on the worker thread, hence
	 * volatile; it is never reset, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the most recent load or save job, replaced on each one and reached from the main
	 * thread for cancellation.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Shared by every service instance and by callers through the static accessors; successful
	 * load and expand jobs replace it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Calls the IntentService constructor with a name for the worker thread.
	 */
	public Audio449006_PlaylistManager()
	{
		super("Audio449006_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev742675.app874712.Audio449006.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component class makes the intent reach this service whatever the action
		// string is.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio449006_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so a load started
		// this way accepts a saved file of any age.
		loadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
		return loadIntent;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev742675.app874712.Audio449006.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// Read only when the key exists; otherwise UNKNOWN is returned, which also covers the
			// case where no job has run yet.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio449006_PlaylistManager.currentPlaylist = playlist;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles cancel requests immediately on the main thread.
	 */ 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent joins the worker queue, so a cancel takes
		// effect while an earlier job is still running in onHandleIntent.
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancel is fast so set flag and perform action directly
				cancelled = true;
				if (playlistStorage != null)
				{
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy; the cancel intent is still handed to
				// the superclass and later reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	public void onDestroy()
	{
		// try to cancel anything that is still going on
		if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isRunning() || playlistStorage.isPending()))
		{
			// may still be loading at this point so mark as cancelled
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When
	 * this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always sets it to
				// zero.
				long maxAge = intent.getLongExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can show up through the flag, the loader or the expander, so any
					// one of them suppresses both the loaded and the not-loaded broadcasts.
					if ((!cancelled) && ((playlistStorage == null) || !playlistStorage.isCancelled()) && ((playlistBuilder == null) || !playlistBuilder.isCancelled()))
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// broadcast that the playlist was not loaded
							Intent not_loaded_intent = new Intent();
							not_loaded_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							not_loaded_intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
							not_loaded_intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(not_loaded_intent);
						}
					}
					else
					{
						// setStatus has to run before broadcastError, which copies the status
						// field into the ERROR broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist resultPlaylist = null;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0, so the caller has to supply all four, since
					// each is looked up below as a string array.
					int filesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveToFile = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
					// A null filename still makes this true when the flag is set; savePlaylist
					// then reports ERROR_SAVING after the expanded broadcast has gone out.
					boolean saveAfterExpanding = !"".equals(saveToFile) && intent.getBooleanExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// cancel can be fast before we even get this far
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistBuilder != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.author = playlist.author;
								playlistBuilder.artist = playlist.artist;
								playlistBuilder.ownerClassName = playlist.ownerClassName;
								// Metadata not taken by the constructor is copied first so the
								// built playlist keeps the source playlist's description, image,
								// author, artist and owner.
								resultPlaylist = playlistBuilder.expand(files, titles, descs, types).build();
							}
						}
					}
					// Checked before the result so that a cancel during expansion is reported even
					// if build returned a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (resultPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast and
						// before the static playlist is replaced.
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// save the expanded playlist and broadcast the saved event
							savePlaylist(resultPlaylist, saveToFile);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or an empty or null filename
				// ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from storage.
	 * @return a Playlist object or null if object could not be found/read
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null)
		{
			try
			{
				// The time is taken before loading, so the time the load itself takes does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// may have been cancelled by service shutdown/onDestroy() before this actually finishes the load()
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
				{
					// For example, with maxAge at DAY_IN_MILLIS (86,400,000) and a file saved
					// 90,000,000 ms ago, age exceeds maxAge, the status becomes STALE and null is
					// returned; a timestamp later than now gives a negative age and is also stale.
					long age = now - playlistStorage.timestamp;
					// only consider the file data if it isn't too old (was saved recently), maxAge isn't 0
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStorage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to give NOT_FOUND rather than ERROR_LOADING.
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Both a playlist and a non-empty filename are required; otherwise no loader is created
		// and only the error is broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader from any earlier load, so a later cancel or onDestroy sees this
			// save's loader.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage != null)
			{
				try
				{
					playlistStorage.save(this, filename);
					// Reached only when save throws no IOException, so SAVED and the saved
					// broadcast always follow a completed write.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev742675.app874712.Audio449006.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are optional extras, each added only when non-null, so
	 * receivers have to check for them.
	 */
	private void broadcastError(final String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			errorIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

}
