/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback, and listens for local broadcasts from that service, from Audio448558_PlaylistManager
 * and from SetRingtoneService. The playlist is either built straight from resource arrays or
 * loaded and expanded by the playlist manager; those results arrive in PlaylistManagerReceiver and
 * reach the service through syncServicePlaylist. updatePlaybackUi and the receivers keep the seek
 * bar, times, title and play/pause buttons matched to the service, and shuffle and repeat modes
 * persist in shared preferences. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them.
 */
package com.mivorio.dev742675.app874712;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button listener, row click listener and row context menu listener, so
 * refreshPlaylistView passes this same instance three times when it builds the PlaylistAdapter.
 */
public class Audio448558 extends MivorioActivity implements View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ItemContextMenuListener {

    private static boolean restoreEnabled = true;
    /**
     * Static, so every instance of the activity shares one checker. isParentReachable asks it
     * about the parent screen under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last swatch background colour. It is set only when onToolbarSwatchReady receives a
     * value other than -1, and it is then painted onto the controls layout.
     */
    private int toolbarColor;
	/**
	 * Copy of the text last passed to setTrackTitle, kept even when the title view cannot be
	 * found. The receivers compare it with the no_track string to decide whether to blank the
	 * title, and it is carried through the instance-state bundle so a recreated screen shows the
	 * same text.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerServiceConnection.onServiceConnected and cleared in onDestroy.
	 * Until then it is null, which is why almost every method checks it before sending the service
	 * an action.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled only by cacheServiceConnection. When it is null, the context menu actions fall back
	 * to starting AudioCacheService with DOWNLOAD or DELETE intents, and CacheSyncTask reconciles
	 * nothing.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Any running cache reconciliation. onStop cancels it with interruption and drops the
	 * reference, so it never outlives the started state.
	 */
	private Audio448558.CacheSyncTask cacheSyncTask;

	/**
	 * Root of the track info dialog. It is inflated once in onCreateDialog and then read by
	 * onPrepareDialog to fill the sections and by onSaveInstanceState to capture the description
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description in the track info dialog. onSaveInstanceState
	 * reads it from the live view, onCreate restores it, onPrepareDialog scrolls back to it, and
	 * showTrackInfo resets it to 0 for a newly fetched track.
	 */
	int trackInfoScrollY;

	/**
	 * The track info strings are filled by showTrackInfo and restored from the bundle.
	 * onPrepareDialog hides the heading, divider and text of every section whose string is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, onPrepareDialog starts the loader for it, and showTrackInfo or a cancel clears it.
	 * It is saved in the bundle, and a non-null value after recreation counts as restoring state.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The loader currently fetching track info. Cancelling the progress dialog or destroying the
	 * activity cancels it with interruption.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of a live stream whose status page failed with one of two error codes; isNewHtml returns
	 * false for it, so onPrepareDialog shows basic info instead of querying that stream again. It
	 * is volatile so that a write from whatever thread runs the loader's error callback is seen by
	 * later reads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onCreate loads through the manager or builds locally, whether onStop saves, and
	 * whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView and onServiceConnected start track 0 once the service and
	 * playlist are both present, then clear the flag. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance, which runs only for a configuration
	 * change, and set back to false in onPause.
	 */
	private boolean resumingFromConfigChange;

	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager playlistLayoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that came before onCreateOptionsMenu created
	 * refreshMenuItem. onCreateOptionsMenu replays it, and hideRefreshItem clears it. It is kept
	 * in the bundle.
	 */
	private boolean refreshAnimating;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action or removes it from the menu. It
	 * is true for expandable playlists and is kept in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or cancel.
	 * While it is true, onCreate asks the manager for a saved playlist with a maximum age of 0
	 * instead of one day.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * 0xffffffff marks the value as not yet set. onCreate replaces it with
	 * AppStrings.getAppNameId, and the share actions pass the result to AppStrings.getAppName to
	 * build fallback text.
	 */
	int defaultColor = 0xffffffff;
	/**
	 * -1 in both fields means no sound-setting request is waiting. Otherwise the type is
	 * MENU_GROUP_RINGTONE, NOTIFICATION or ALARM (1, 2 or 3), which doubles as the permission
	 * request code, and the track is the playlist index. Both survive the trip through the
	 * settings screen and the bundle.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private CacheServiceHandle serviceConnectionRef;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created lazily by showToast and then reused, so successive shuffle or repeat messages update
	 * one Toast instead of making a new one each time.
	 */
	private Toast toast = null;
	/**
	 * The dark colour tints the active controls and the light colour tints inactive indicators.
	 * applyToolbarColors recomputes both from the toolbar theme or swatch, and the shuffle and
	 * repeat indicators pick between them by mode.
	 */
	private int darkIconColor = 0xdfffffff;
	private int lightIconColor = 0xdfffffff;
	/**
	 * serviceBindRequested is set before bindService is called, so onStart and playTrack do not
	 * bind twice while the connection is pending. onStop unbinds if either flag is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Feature switches read by onCreateItemContextMenu and onContextItemSelected. A menu entry is
	 * added, and its action carried out, only when its switch is on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility that the next blink tick applies to the current-time view.
	 */
	private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that constructed it. showTrackInfo and
     * the track info error paths use it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * Whichever of onServiceConnected or refreshPlaylistView first sees both a playlist and a
	 * service uses it once and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

    /**
     * Blinks the current-time text while playback is paused. The receivers and onServiceConnected
     * start it on a Paused state, and stopBlinking stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (Audio448558.this.currentTimeView != null) {
                // Applies the stored visibility and then inverts it, so successive ticks alternate
                // between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Reacts to the audio service's state, position, now-playing text and error broadcasts.
	 * onStart registers it with the local broadcast manager and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Do we care about state changes for the current playlist?
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
				intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				// A full refresh reloads duration, position and title and reschedules
				// progressUpdater, since the track may have changed.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// The service may still hold the previous track's position while it prepares a new
				// one, so the bar and time are reset to zero here.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					// Update the seek bar and current time, in case it had old or random values
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Playback continues to show the paused time; the blink marks it as frozen.
				case Paused:
					updatePlayPauseButtons(false);
					// Slowly flash the track time indicator
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Stopped:
					// onStop clears the cached seek bar, so a Stopped broadcast that arrives after
					// a restart looks it up again rather than skipping the reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// Clear the status text unless it is already the "No Track" message
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Update the current/paused state icon in the list view
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action)) {
				// Only the cached seek bar is updated; a missing position extra reads as 0 and
				// shows "0:00".
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT");
				// Example: an empty or null title becomes the no_track string, while a title such
				// as "Song" arriving when the service is Stopped becomes "" unless the screen
				// already shows no_track.
				if (title != null && title.length() != 0) {
					// When the service is stopped, keep the status text empty instead of showing the new text
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				else {
					title = getString(R.string.no_track);
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action)) {
				// The error text takes the title's place and becomes the new statusText, so a
				// later Stopped broadcast will blank it.
				String message = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's playlist, keeps the persisted shuffle and repeat modes, and is pushed to the
	 * service and the list. A load miss triggers an expansion, and an expansion error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the audio service using this activity's playlist (or none at all)?
				boolean isUsingManagerPlaylist = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The flag above compares the service with the old playlist, so it must be
				// computed before the field is replaced. The modes come from preferences, so the
				// user's last choice overrides whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio448558_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update saved copy of the playlist
					savePlaylist();

					// When the service was playing the old list or none at all, it is pointed at
					// the new list and its start index is reset to 0.
					if (isUsingManagerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// Start blinking if there is a current track and it is paused
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							// Give the time indicator a slow blink to show it is paused
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was usable, so the playlist is built from the resource arrays
				// instead; the result comes back later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the audio service using this activity's playlist (or none at all)?
				boolean isUsingManagerPlaylist = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Same steps as a load, except that nothing is saved here, because expandPlaylist
				// asks the manager to save after expanding. The refresh progress is hidden even
				// when no playlist came back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio448558_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isUsingManagerPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshItem();

			}
			else if ("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
					// Only an expansion error changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						// An error occurred while expanding, stop the progress icon from spinning
						hideRefreshItem();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, moving its current track to the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when either the service or the new playlist is null. When the service has
		// no playlist of its own, the new one is handed over with its own index and state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Callers assign the playlist field before calling, so this compares the service
				// list with the new one. A match skips the index transfer and only copies the
				// playback state.
				if (!servicePlaylist.matches(playlist)) {
					// A service busy with an unrelated playlist is left untouched, and nothing is
					// handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Apply the current track info to the new playlist
					int newPlaylistIndex = servicePlaylist.getCurrentIndex();
					if (newPlaylistIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
						// The service playlist does not point to the current track, look it up in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newPlaylistIndex = newPlaylist.indexOf(currentItem);
							if (newPlaylistIndex == -1) {
								newPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							newPlaylistIndex = -1;
						}
					}

					// An index that was not found leaves the new playlist's own current index in
					// place.
					if (newPlaylist.isValidIndex(newPlaylistIndex)) {
						newPlaylist.setCurrentIndex(newPlaylistIndex);
					}
				}

				// Copies the service's state so that the rows of the new list show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with the service's playback. It returns a Boolean telling whether anything
	 * changed, and onPostExecute then redraws the list. All state is read through the activity
	 * field, which must be assigned before the task runs.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio448558 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Update any out of sync items
			if (activity.playlist != null && activity.audioCacheService != null) {

				// When the first flag is false, no file ever counts as present, so every flagged
				// item loses its flag and every DOWNLOADED item drops to NONE. The second flag
				// enables re-queuing of stalled downloads.
				boolean cacheOnDownloadEnabled = CacheSettings.isCacheEnabled();
				boolean cacheOnPlayEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// Items can match the playing track only while this activity's list is the
					// service's list; otherwise AudioItem.empty() is what they are compared
					// against.
					boolean isUsingServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isUsingServicePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = activity.playlist.size();

					// Cancellation is checked before each item, so onStop's cancel ends the pass
					// between items.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentTrack);

							// Try to remove cache flags for files that have been deleted
							if (activity.audioCacheService.hasItem(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// A flagged record is kept only when it has a non-empty file name
								// and that file exists under the cache service's path; otherwise
								// the flag is cleared.
								if (cacheItem.downloaded) {
									// Update items that are flagged, if they have been deleted
									boolean isDownloaded = false;

									if (cacheOnDownloadEnabled && activity.audioCacheService != null) {
										String filename = cacheItem.fileName;
										if (filename != null && filename.length() > 0) {
											String localPath = activity.audioCacheService.getFilePath(filename);
											if (new File(localPath).exists()) {
												isDownloaded = true;
											}
										}
									}

									if (isDownloaded == false) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item is not flagged and is DOWNLOADED, check if it really exists
									boolean isDownloaded = false;

									if (cacheOnDownloadEnabled && activity.audioCacheService != null) {
										String filename = cacheItem.fileName;
										if (filename != null && filename.length() > 0) {
											String localPath = activity.audioCacheService.getFilePath(filename);
											if (new File(localPath).exists()) {
												isDownloaded = true;
											}
										}
									}

									if (isDownloaded) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A remote, non-live item that is queued but has not started is
								// sent to downloadFile again, but only when that setting is on.
								if (cacheOnPlayEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()) {
										if (!item.trackType.isLiveStream()) {

											// Start this item that was queued but has not started downloading, try again
											activity.audioCacheService.downloadFile(item.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) {
									// Fix the state of items that are no longer playing
									if (isCurrentTrack == false ||
										isUsingServicePlaylist == false) {
										// A record still marked PLAYING or STREAMING for a track
										// that is not the one the service plays on this list is
										// marked STOPPED.
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The playing track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (isCurrentTrack && isUsingServicePlaylist) {
								// Update the current track's status
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// We have no audio service, so only update cache flags

					int playlistCount = activity.playlist.size();

					for (int i = 0; i < playlistCount && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							// Try to remove cache flags for files that have been deleted
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// Update items that are flagged, if they have been deleted
									boolean isDownloaded = false;

									if (cacheOnDownloadEnabled && activity.audioCacheService != null) {
										String filename = cacheItem.fileName;
										if (filename != null && filename.length() > 0) {
											String localPath = activity.audioCacheService.getFilePath(filename);
											if (new File(localPath).exists()) {
												isDownloaded = true;
											}
										}
									}

									if (isDownloaded == false) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Item is not flagged and is DOWNLOADED, check if it really exists
									boolean isDownloaded = false;

									if (cacheOnDownloadEnabled && activity.audioCacheService != null) {
										String filename = cacheItem.fileName;
										if (filename != null && filename.length() > 0) {
											String localPath = activity.audioCacheService.getFilePath(filename);
											if (new File(localPath).exists()) {
												isDownloaded = true;
											}
										}
									}

									if (isDownloaded) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// A cancelled task skips the redraw, since onStop has already left the started state.
			if (!isCancelled()) {
				if (changed) {
					if (activity.playlistRecycler != null) {

						RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a pre-populated share text for the given item.
	 *
	 * @param item track to build text for.
	 */
	private String buildTrackText(AudioItem item)
	{
		String trackText = "";

		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			// Example: title "Song", artist "Band", year "1999", no album gives "Song (Band,
			// 1999)". With a shareable link, the URI follows after a space. A non-empty result is
			// formatted into R.string.listening_to.
			if (title != null && title.length() > 0) {
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				trackText = title;

				// Other combinations, for example: artist "Band", album "LP", year "1999" gives
				// "Song (Band, LP, 1999)"; album "LP" and year "1999" without an artist give "Song
				// (LP, 1999)"; a year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackText = title + " (";

					if (hasArtist) {
						trackText += artist;

						if (hasAlbum) {
							trackText += ", " + album;
						}

						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							trackText += album;

							if (hasYear) {
								trackText += ", " + year;
							}
						}
						else {
							// We know there is a year at this point (since nothing else was set)
							trackText += year;
						}
					}

					trackText += ")";
				}

				// The link is appended only for titled items; an untitled item already uses its
				// URI as the whole text.
				if (item.isShareableLink()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else {
				// The track has no title, use its URL
				String uri = item.uri;

				// With neither a title nor a URI, the text stays empty.
				if (uri != null && uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		// An empty result stays "" rather than being formatted; both share paths then fall back to
		// text with the app name.
		String listeningText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";

		return listeningText;
	}

	/**
	 * Check that we can write to external storage. If not, prompt the user to allow access.
	 */
	private void checkStoragePermissionForSet(int type, int index)
	{
		// Stored before the check because the permission answer comes back asynchronously, and
		// onRequestPermissionsResult uses these fields to know which sound and track to set.
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When Android says an explanation is due, a confirm dialog comes first. Its OK asks
			// for the permission using pendingPermissionType as the request code, and Cancel or
			// back forgets the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio448558.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
								break;
							default:
								// Abort the ringtone/notification sound set
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Abort the ringtone/notification sound set
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else {
				// The request code is the type itself, so onRequestPermissionsResult can map 1, 2
				// and 3 back to the ringtone, notification and alarm cases.
				ActivityCompat.requestPermissions(Audio448558.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
			// Nothing is set yet; the work resumes in onRequestPermissionsResult once the user
			// answers.
			return;
		}

		// The type values match the MENU_GROUP_RINGTONE, NOTIFICATION and ALARM constants, 1, 2
		// and 3. Any other value sets nothing.
		switch (type) {
		case 1:// Ringtone
			setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:// Notification sound
			setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:// Alarm sound
			setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// The request is finished, so the pending markers go back to -1 and a later settings
		// result cannot repeat it.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Starts an intent for the playlist manager to load an existing playlist.
	 *
	 * @param maxCacheAgeMillisecs The maximum age in milliseconds of a saved playlist that may be used.
	 */
	private void loadPlaylist(long maxCacheAgeMillisecs)
	{

		// Asks the manager service to read the saved playlist file if it is no older than the
		// given age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent friendLoadIntent = new Intent(
			"com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.action.LOAD",
			null,
			this,
			Audio448558_PlaylistManager.class);
		friendLoadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448558_playlist.json");
		friendLoadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs);

		startService(friendLoadIntent);
	}

	/**
	 * Show track information in a dialog.
	 *
	 * @param item      The audio item to show track information for.
	 * @param shoutcast The optional shoutcast data for the item, pass null to omit it.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcast)
	{
		// Stop getting track info
		trackInfoTask = null;
		// Clearing the request first keeps onSaveInstanceState from saving a finished fetch and
		// onPrepareDialog from treating it as still pending.
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			// The dialog work runs through uiHandler, so it reaches the handler's thread whatever
			// thread the loader's callback uses.
			uiHandler.post(new Runnable() {

				@Override
				public final void run()
				{
					// Dismiss the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String newLineString = System.getProperty("line.separator");
					String shoutcastTextsString;

					// Both null and TrackInfo2.empty() mean no stream data.
					if (shoutcast == null || shoutcast == TrackInfo2.empty()) {
						// TRACK INFO
						trackInfoTitle = item.title;
						shoutcastTextsString = "";
					}
					else {
						// Example: item title "Radio" with stream song "Tune" becomes "Radio", two
						// line separators, then "Tune". An empty song title leaves just "Radio".
						trackInfoTitle = (shoutcast.getSongTitle().length() > 0 ?
							item.title + newLineString + newLineString + shoutcast.getSongTitle() : item.title);
						// SHOUTCAST DATA
						shoutcastTextsString = getString(shoutcast.status != 0x0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newLineString +
							(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners))
							+ newLineString +
							(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners))
							+ newLineString +
							(getString(R.string.metadata_max_listeners, shoutcast.maxListeners))
							+ newLineString +
							(getString(R.string.metadata_bitrate, shoutcast.bitrate));
					}

					trackInfoShoutcast = shoutcastTextsString;
					// Artist, album and year are always cleared here, so only the title, stream
					// and description sections can appear in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new track's description starts at the top rather than at the offset of the
					// previous one.
					trackInfoScrollY = 0x0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the user track shuffle mode for the audio player.
	 *
	 * @param mode    The new shuffle mode.
	 * @param message Optional message to show in a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Shuffling reorders the activity's own list at once, and the choice is written to
		// preferences further down so getShuffleMode returns it later.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist pl = null;

		if (audioService != null)
			pl = audioService.getPlaylist();

		// The service's list is shuffled only when its order differs from the freshly shuffled
		// activity list, so a list already in that order is not reordered a second time.
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (pl.hasSameOrder(playlist) == false) {
						pl.shuffle();
					}
				}
				else {
					// NULL playlist, no way to compare, reassign track order
					pl.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode in the same click path already sees the
        // new mode.
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

		if (editor != null) {
			editor.putString(PREF_PLAYLIST_MODE, mode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current drawable and tints it dark; every other mode restores the
		// shuffle drawable and tints it light.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Preferences win, defaulting to SEQUENTIAL; Enum.valueOf throws if a stored name is not a
		// ShuffleMode. The fallbacks below apply only when there are no preferences, in the order
		// activity playlist, service, SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service receives the new repeat mode directly and the activity list is updated too;
		// both are persisted under PREF_REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);

		if (editor != null) {
			editor.putString(PREF_REPEAT_MODE, mode.name());
			editor.commit();
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup as getShuffleMode: preferences first with OFF as the default, and the
		// playlist, service, OFF fallbacks only without preferences.
		Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF shows the plain repeat drawable in the light tint, ONE_TRACK shows the repeat-one
		// drawable in the dark tint, and ALL_TRACKS shows the plain drawable in the dark tint.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Show an OK/Cancel dialog with the given message.
	 *
	 * @param message Message to show
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument; back or
		// touching outside goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playing and the service is on this activity's list; in every
		// other case Play is shown. The button lookups are cached after their first success.
		boolean isActive = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if source is not null, and does not equal last bad HTML source.
	 *
	 * @param html The HTML source to check
	 */
	private boolean isNewHtml(String html)
	{
		// Used to avoid querying a stream whose status page already failed; a null URI never
		// counts as new.
		boolean isNew = (html != null && !html.equals(lastBadHtml));
		return isNew;
	}

	/**
	 * Requests permission from the user to allow the app to write system-wide settings.
	 * This is done as part of a confirm dialog, showing the provided message.
	 *
	 * @param type  Type to request permission for (1=ringtone,2=notification sound,3=alarm clock sound)
	 * @param index Index of track to use to set the sound
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system page where the user can let this package write
						// settings. The outcome arrives in onActivityResult under
						// REQUEST_WRITE_SETTINGS, which goes on to the storage permission check.
						Intent modifyPrefsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						modifyPrefsIntent.setData(Uri.parse("package:" + "com.mivorio.dev742675.app874712"));
						startActivityForResult(modifyPrefsIntent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						// Cancel the ringtone set order
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel the ringtone set order
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored, so callers can pass null when no toast is wanted.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/*==============================================================================================
	 * CONTROL COLOR HANDLING
	 *============================================================================================*/

	private void applyToolbarColors(int darkColor)
	{
		// -1 means no swatch colour; it is the same int as 0xffffffff, which onCreate passes. The
		// theme's foreground colour is then used, and if the theme id is 0 the previous dark
		// colour stays.
		if (darkColor == -1) {
			// No swatch color given, use the toolbar theme's color
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				darkColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				darkIconColor = darkColor;
			}
		} else {
			// Update the dark icon color using the given color
			darkIconColor = darkColor;
		}
		// The light colour starts equal to the dark one and is replaced by the theme's inactive
		// variant of it when a toolbar theme exists.
		lightIconColor = darkIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// Update the light icon color to match the toolbar text theme
		if (toolbarThemeId != 0) {
			lightIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), darkIconColor);
		}

		// Play, pause, previous, next, title and times take the dark colour; the shuffle and
		// repeat indicators take the light colour until their update methods choose a tint by
		// mode.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(darkIconColor);
		}

		TextView trackTimeTextView = (TextView) findViewById(R.id.time_current);
		if (trackTimeTextView != null) {
			trackTimeTextView.setTextColor(darkIconColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(darkIconColor);
		}
	}

	private void setRingtoneForItem(int index, int type)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and for ringtones a phone-capable device. Each failure shows a long toast and stops.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					String toastMessage = null;
					if (item.trackType.isLiveStream()) {
						toastMessage = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type));
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					}

					if (toastMessage != null) {
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// The set is done by SetRingtoneService from the item, the playlist folder and
					// the RingtoneManager type; its result comes back as a broadcast to
					// SetRingtoneReceiver.
					Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
					setSoundIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", item);
					setSoundIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setSoundIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", type);

					startService(setSoundIntent);
				}
				else {
					// No selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage not available
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name for a RingtoneManager sound type.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;
		// Alarm, ringtone and notification map to their display strings; any other type throws
		// IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so comparisons with no_track follow
		// what should be displayed.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null) {
			// The activity list moves to the tapped track before the service receives it, so the
			// service starts on the chosen index.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		// The item comes from the adapter at the same index. Without an item or a bound service
		// nothing is played, although the list's current index has already moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// The play action goes to the service class taken from the bound instance, with
				// the track index as an extra.
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", index);
				startService(startIntent);

				// Dropping the cached title view makes updatePlaybackUi take the new now-playing
				// text instead of keeping old text.
				trackTitleView = null;

				// When not yet bound, this binds with the same intent; onServiceConnected then
				// runs updatePlaybackUi.
				if (serviceBound) {
					updatePlaybackUi();
				}
				else {
					// Bind to the service
					serviceBindRequested = true;
					bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void stopBlinking()
	{
		// Leaves the time text visible, so a blink stopped mid-cycle never hides it.
		if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static final String PREFS_NAME = "com.mivorio.dev742675.app874712.AudioActivity";

	private SharedPreferences getPrefs()
	{
		// Named preferences shared by every activity that uses this name, holding shuffle and
		// repeat modes; savePlaylistState instead uses this activity's own getPreferences file.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are not tracks
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the track position and its group id is the action;
		// onContextItemSelected reads both back. The ringtone entry is offered only on
		// phone-capable devices.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. The first three also serve as the permission request codes and as
	 * pendingPermissionType values.
	 */
	protected static final int MENU_GROUP_RINGTONE = 1;
	protected static final int MENU_GROUP_NOTIFICATION = 2;
	protected static final int MENU_GROUP_ALARM = 3;
	protected static final int MENU_GROUP_SHARE = 4;
	protected static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
	protected static final int MENU_GROUP_DOWNLOAD = 11;
	protected static final int MENU_GROUP_CACHE = 12;
	protected static final int MENU_GROUP_CANCEL = 13;
	protected static final int MENU_GROUP_PLAY_CLIP = 14;
	protected static final int MENU_GROUP_REPLAY_CLIP = 15;
	protected static final int MENU_GROUP_PLAY = 16;
	protected static final int MENU_GROUP_STOP = 17;
	protected static final int MENU_GROUP_RESTART = 18;
	protected static final int MENU_GROUP_DELETE = 19;

	/**
	 * Request code for returning from the system write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 86,400,000 ms is 24 × 60 × 60 × 1000, one day, the oldest saved playlist copy that is
	 * accepted.
	 */
	private static final long MAX_PLAYLIST_CACHE_AGE_MILLISECS = 86400000L;

	/**
	 * Returns the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio448558_activity_title);
	}

	/**
	 * Returns 'Audio' as the string type for the activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
    {
		return false;
    }

	/**
	 * Returns the class names for all parent activities.
	 *
	 * @return The string array of class names that should be added for parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// The settings screen returns no useful result code, so permission is checked again.
			// If granted, the stored request continues to the storage check; otherwise it is
			// dropped.
			if (canWriteSettings() == true) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					checkStoragePermissionForSet(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				// Cancel the ringtone set order
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handle clicks on the "controls" layout controller buttons.
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the activity list to the service and starts at its current index, or
				// at 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);

					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local list's index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Toggle mode
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handle context menu item clicks.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index
		int index = item.getItemId();
		// Bail out if the index is bad
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == MENU_GROUP_SHOW_TRACK_INFO) {
			if (playlist != null) {
				AudioItem mediaItem = playlist.getItem(index);
				if (mediaItem != null) {
					mediaItem.trackType.isLiveStream();

					// Only the request is recorded here; onPrepareDialog for the progress dialog
					// starts the loader for this item.
					pendingTrackInfoItem = mediaItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case MENU_GROUP_RINGTONE:
			// Setting a sound needs system write access first and storage access second. Without
			// write access the user is sent to the settings page, and the request continues from
			// onActivityResult.
			if (ringtoneEnabled) {
				if (canWriteSettings() == true) {
					checkStoragePermissionForSet(MENU_GROUP_RINGTONE, index);
				}
				else {
					// We do NOT have system write permission, ask the user
					requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
				}
				return true;
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationSoundEnabled) {
				if (canWriteSettings() == true) {
					checkStoragePermissionForSet(MENU_GROUP_NOTIFICATION, index);
				}
				else {
					// We do NOT have system write permission, ask the user
					requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
				}
				return true;
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmSoundEnabled) {
				if (canWriteSettings() == true) {
					checkStoragePermissionForSet(MENU_GROUP_ALARM, index);
				}
				else {
					// We do NOT have system write permission, ask the user
					requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
				}
				return true;
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(index);

					if (mediaItem != null) {
						// The same text as for the playlist, with the app-name fallback when the
						// item has neither a title nor a URI.
						String trackText = buildTrackText(mediaItem);
						if (trackText.length() == 0) {
							// Add "default" link since we have no text
							trackText = getString(R.string.listening_to,
								AppStrings.getAppName(this, defaultColor));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem mediaItem = playlist.getItem(index);
				// Only remote, non-live tracks can be downloaded. A fresh id makes each pending
				// play intent distinct, and it carries the index, playlist id, manager prefix,
				// optional title and a pending load of the saved playlist, so playback can be
				// rebuilt after the download.
				if (mediaItem != null && mediaItem.isRemote() && !mediaItem.trackType.isLiveStream()) {
					// Reserve an ID for the outgoing play intent
					int identifier = IdGenerator.next();
					Playlist pl = playlist;
					String itemTitle = mediaItem.title;
					Intent playItemIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playItemIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", index);
					playItemIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						playItemIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID", pl.id);
					}
					playItemIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX",
						Audio448558_PlaylistManager.getPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playItemIntent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", itemTitle);
					}
					Intent loadIntent = Audio448558_PlaylistManager.buildLoadIntent(this, "Audio448558_playlist.json");
					playItemIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this,
						identifier,
						playItemIntent,
						0);
					if (playPendingIntent == null) {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}

					// The bound cache service receives the play intent to fire when done; without
					// it, a DOWNLOAD intent with autoplay on starts the cache service.
					if (audioCacheService != null) {
						audioCacheService.download(mediaItem.uri, false, true, playPendingIntent);
					}
					else {
						Intent downloadUriIntent = new Intent(
							"com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						downloadUriIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI",
							mediaItem.uri);
						downloadUriIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
						downloadUriIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT",
							playPendingIntent);
						startService(downloadUriIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case MENU_GROUP_CACHE:
			if (playlist != null) {
				AudioItem mediaItem = playlist.getItem(index);
				if (mediaItem != null && mediaItem.isRemote() && !mediaItem.trackType.isLiveStream()) {
					// Caching downloads the file without playing it, through the bound service or
					// a DOWNLOAD intent with autoplay off.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(mediaItem.uri);
					}
					else {
						Intent downloadUriIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						downloadUriIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", mediaItem.uri);
						downloadUriIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
						startService(downloadUriIntent);
					}
					return true;
				}
			}
			break;
		case MENU_GROUP_CANCEL:
			// A download can be cancelled only through the bound cache service; there is no intent
			// fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem mediaItem = playlist.getItem(index);
				if (mediaItem != null) {
					audioCacheService.cancelDownload(mediaItem.uri);
					return true;
				}
			}
			break;

		case MENU_GROUP_DELETE:
			if (playlist != null) {
				AudioItem mediaItem = playlist.getItem(index);
				if (mediaItem != null) {

					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(mediaItem.uri);
					}
					else {
						Intent deleteUriIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						deleteUriIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", mediaItem.uri);
						startService(deleteUriIntent);
					}
					return true;
				}
			}
			break;

		case MENU_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean updated = false;
				// The track playing from this list is sought to 0 and its cached progress reset;
				// any other track only has its cached progress reset, and only when the cache
				// service is bound.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					// Restart the selected track from the beginning
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(index), 0);
					}
					updated = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getTrackUri(index), 0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case MENU_GROUP_PLAY_CLIP:
		case MENU_GROUP_REPLAY_CLIP:
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		case MENU_GROUP_PLAY:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
					return true;
				}
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					// Stop playing
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Known groups whose conditions failed arrive here too and are reported as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448558_activity_title);

		// A null bundle means a fresh start rather than a recreation, so the bundle is read below
		// only when it is not null.
		final boolean freshInstall = (savedInstanceState == null);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated controls with the id from their own
			// layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Hide the stub
				stub.setVisibility(View.GONE);
			}
		}

		{
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setOnClickListener(this);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}

			ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}

			ImageButton nextButton = (ImageButton) findViewById(R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}

			ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
			}

			ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
			}
		}

		// The recycler must exist in audio_main; later code calls it without a null check.
		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(playlistLayoutManager);

		if (defaultColor == 0xffffffff) {
			defaultColor = AppStrings.getAppNameId(this);
		}

		boolean restoringState = false;

		// Some variables are overridden by Bundle state, if we are not doing a fresh install
		if (!freshInstall) {
			// Restore track info state
			restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfoItem != null) {
				restoringState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restore refresh button state
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingPermissionTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
		}

		// Check intent for auto play info
		{
			Intent intent = getIntent();

			if (intent != null) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

				intent.getBooleanExtra("fromNotification", false);
			}
		}

		autoPlayPending = false;

		// While the manager is busy, no second load is started; its broadcast will deliver the
		// playlist. A fresh start still works out the expandable flag, and an expansion in
		// progress shows refresh progress.
		if (Audio448558_PlaylistManager.isLoadingOrExpanding(this)) {
			if (freshInstall) {
				needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio448558_track_types,
					R.array.Audio448558_track_files);
				playlistExpandable = needRefreshAction;
			}

			boolean inProgress = Audio448558_PlaylistManager.isExpanding(this);
			if (inProgress) {
				// Show the refresh item (it may not be visible yet if onCreateOptionsMenu() has not been called)
				showRefreshItem();
			}
		}
		else {
			// Load a saved copy (if it exists and is new enough), or build the playlist from resources
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio448558_track_types,
				R.array.Audio448558_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A recreation with the info dialog open or pending passes a maximum age of 0;
				// otherwise a copy up to one day old is accepted.
				long maxCacheAgeMillisecs = (!showingTrackInfo && !restoringState) ? MAX_PLAYLIST_CACHE_AGE_MILLISECS : 0L;

				loadPlaylist(maxCacheAgeMillisecs);
			}
			else {
				// A playlist that needs no expansion is built here directly from the resource
				// arrays and shown at once, without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same storage key, source, modes and owner class name.
				expander.storageKey = "Audio448558/playlist_874712_742675_448558";

				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio448558_track_files,
					R.array.Audio448558_track_titles,
					R.array.Audio448558_track_descriptions,
					R.array.Audio448558_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation
		{
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			if (display != null) {
				int rotation = display.getRotation();
				lastRotation = rotation;
			}
		}
		// 0xffffffff is -1 as an int, so the colours are taken from the toolbar theme until a
		// swatch arrives.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Handle dialog creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog can fill it each time the dialog
			// is shown.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(
					this)
					.setTitle(
						R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

			return dialogBuilder.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingDialog = new ProgressDialog(this);
			gettingDialog.setMessage(this.getString(R.string.getting_track_info));
			gettingDialog.setIndeterminate(true);
			gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the loader and forgets the request; without a running task
					// nothing is cleaned up.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						// Forget the pending track and remove this dialog
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return gettingDialog;

		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its icon; when sharing is disabled it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem profileItem = menu.findItem(R.id.share);
			if (profileItem != null) {
				profileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (profileItem != null) {
					profileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					profileItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem exists only from this point, so a progress request that was deferred
		// earlier is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{

		// Cancel the track information task
		if (trackInfoTask != null) {
			// Cancels any running loader so that its callback cannot show a dialog for a destroyed
			// screen.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * Handle action bar (and menu) button pushes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
			// restore it.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String trackInfoMessage = "";

			// With a track loaded, the service's now-playing text plus a shareable URI is used;
			// otherwise the text is built from the playlist's current item, and the app-name line
			// covers an empty result.
			if (audioService != null && audioService.hasTrack()) {
				// The current player is valid
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0) {
					if (!currentTitle.equals(getString(R.string.no_track))) {
						trackInfoMessage = getString(R.string.listening_to, currentTitle);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.isShareableLink()) {
						if (trackInfoMessage.length() > 0) {
							trackInfoMessage += " ";
						}
						trackInfoMessage += currentItem.uri;
					}
				}
			}
			else {
				// Since the player is not valid, generate the track info from the current playlist
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfoMessage = buildTrackText(playlist.getCurrentItem());
				}
			}

			if (trackInfoMessage.length() == 0) {
				// Add "default" link since we have no text
				trackInfoMessage =
					getString(R.string.listening_to,
						AppStrings.getAppName(this, defaultColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoMessage);

			startActivity(shareIntent);

			handled = true;

			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
			break;

		default:
			break;
		}

		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}
		else {
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and playback state each time the screen leaves the foreground.
		savePlaylistState();

		resumingFromConfigChange = false;
	}

	private static String getEventName()
	{
		String className = "Audio";
		String eventName = className.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Update the dynamic dialog data before showing it to the user.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs every time a dialog is shown, so the info view is refilled from the fields each
		// time and the progress dialog starts a new fetch each time.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section hides its heading, divider and text together when its string is empty,
			// so no empty heading is left behind.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title =
						(trackInfoTitle == null || trackInfoTitle.length() <= 0)
							? getString(R.string.track_has_no_title)
							: trackInfoTitle;

					titleTextView.setText(title);
				}

				// ARTIST
				{
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}

						if (artistTextTextView != null) {
							artistTextTextView.setVisibility(View.GONE);
						}

					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}

						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (artistTextTextView != null) {
							artistTextTextView.setText(trackInfoArtist);
							artistTextTextView.setVisibility(View.VISIBLE);
						}

					}
				}

				// ALBUM
				{
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}

						if (albumTextTextView != null) {
							albumTextTextView.setVisibility(View.GONE);
						}

					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}

						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (albumTextTextView != null) {
							albumTextTextView.setText(trackInfoAlbum);
							albumTextTextView.setVisibility(View.VISIBLE);
						}

					}
				}

				// YEAR
				{
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}

						if (yearTextTextView != null) {
							yearTextTextView.setVisibility(View.GONE);
						}

					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}

						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (yearTextTextView != null) {
							yearTextTextView.setText(trackInfoYear);
							yearTextTextView.setVisibility(View.VISIBLE);
						}

					}
				}

				// SHOUTCAST
				{
					View shoutcastTextHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastTextLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
						if (shoutcastTextHeadingView != null) {
							shoutcastTextHeadingView.setVisibility(View.GONE);
						}

						if (shoutcastTextLineView != null) {
							shoutcastTextLineView.setVisibility(View.GONE);
						}

						if (shoutcastTextTextView != null) {
							shoutcastTextTextView.setVisibility(View.GONE);
						}

					}
					else {
						if (shoutcastTextHeadingView != null) {
							shoutcastTextHeadingView.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextLineView != null) {
							shoutcastTextLineView.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextTextView != null) {
							shoutcastTextTextView.setText(trackInfoShoutcast);
							shoutcastTextTextView.setVisibility(View.VISIBLE);
						}

					}
				}

				// DESCRIPTION
				{
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {

						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll happens after the dialog has laid out its
								// text; scrolling earlier would be limited by an unmeasured view.
								scroller.post(new Runnable() {

									@Override
									public final void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			// Start getting the track info
			final AudioItem trackItem = pendingTrackInfoItem;

			if (trackItem != null) {
				// Live streams query the stream's status page unless it already failed for this
				// URI, in which case the basic info appears without stream data.
				if (trackItem.trackType.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;

						// This task will complete from the callback with the track info
						AudioLoader.AudioLoadListener shoutcastListener =
							new AudioLoader.AudioLoadListener() {

								@Override
								public final void onLoaded(TrackInfo2 info)
								{
									showTrackInfo(trackItem, info);
								}

								@Override
								public final void onError(String html, int code)
								{
									// Only codes -3 and -1 keep the html in lastBadHtml.
									if (code == AudioLoader.ERROR_BAD_STATUS || code == AudioLoader.ERROR_NO_STATUS_PAGE) {
										lastBadHtml = html;
									}
								}
							};

						AudioLoader shoutcastTask = new AudioLoader(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else {
					pendingTrackInfoItem = trackItem;

					// This task will complete from the callback with the track info
					TrackInfoListener completionListener =
						new TrackInfoListener() {

							@Override
							public final void onTrackInfo(TrackInfo info)
							{
								// The TrackInfo argument is not passed on; the dialog shows the
								// item's own title and description and no stream section.
								showTrackInfo(trackItem, TrackInfo2.empty());
							}
						};

					if (trackItem.isAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(completionListener);
						trackInfoTask = assetTask;

						try {
							String fileName = trackItem.uri;
							String dir = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String assetPath = (dir != null && "".equals(dir) == false) ? dir + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException exception) {
							// A missing asset abandons the fetch and removes the progress dialog,
							// so it does not stay on screen.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {

									@Override
									public final void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						// Other non-asset tracks are read by StreamTrackInfoTask from their URI.
						StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(completionListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else if (uiHandler != null) {
				// Without a pending item, such as after a recreation that lost it, the progress
				// dialog is removed rather than left spinning.
				uiHandler.post(new Runnable() {

					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
		}// switch (id)
	}

	/**
	 * Handle last minute changes to the menu before it is shown.
	 * This is called each time the menu is opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				// Check the item that matches the current shuffle mode
				MenuItem checkedItem = shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				// Check the item that matches the current repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = repeatModeSubmenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * @param requestCode  The request code passed in requestPermissions(String[], int)
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match the sound types from checkStoragePermissionForSet. A grant
		// sets the sound for the stored track; a denial or an empty result sets nothing.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case MENU_GROUP_ALARM:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is dropped whatever the outcome, including denial and unknown
		// request codes.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload. After an expansion the playlist is expanded again;
		// after a save the saved copy is loaded if under a day old.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio448558_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxCacheAgeMillisecs = MAX_PLAYLIST_CACHE_AGE_MILLISECS;

				loadPlaylist(maxCacheAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		resumingFromConfigChange = true;

		// Called only for configuration changes, which is why the flag set above marks one.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when saving application/activity state.
	 *
	 * @param outState The empty bundle in which to add instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save track info state
		if (pendingTrackInfoItem != null) {
			// Saved only while a fetch is pending; onCreate treats its presence as restoring
			// state.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// Make sure that the current scroll position of the description is saved
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				// The scroll offset is read from the live view, since the field holds only the
				// value from the last restore or reset.
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh button state
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestType", pendingPermissionType);
		outState.putInt("PendingTrackIndex", pendingPermissionTrack);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read again on each start, so a change made on another screen takes
		// effect.
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; the START action asks the service only to exist, not to play.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Create the service receiver and register for events from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start, only when it is null, and
			// onStop unregisters it and clears the field so the next start registers it again.
			IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for ringtone set events
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for playlist manager events
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever the service reports; before the bind completes this
		// shows the no-track state.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Save the expandable playlist unless the playlist manager reports otherwise
		if (playlistExpandable && !Audio448558_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop synchronizing the cache
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even if the bind is still pending, then clears both flags so onStart binds
		// again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again; the receivers check for
		// null while stopped.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
	{
		// -1 means no background colour; the icon colour is applied either way through
		// applyToolbarColors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23, apps needed no runtime grant to write system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager counts as phone-capable; otherwise any phone type
		// other than NONE does.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void savePlaylistState()
	{
		// Save the list position and the playlist state
		if (playlistLayoutManager != null) {
			// NO_POSITION (-1), when no row is fully visible, is stored as 0, so
			// refreshPlaylistView always scrolls to a valid row.
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// Uses this activity's own preferences file, separate from the named file used for
			// shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Compares playlist identity through isSameAs, not just references. Many controls act on
		// the service only when this is true.
		return (audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	private void showRefreshItem()
	{

		if (refreshMenuItem != null) {
			// Expanding the action view shows the refresh progress; without a menu item the
			// request is kept in refreshAnimating for onCreateOptionsMenu.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			// We have to wait until onCreateOptionsMenu() is called before we can use it
			refreshAnimating = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so positions and durations from the
					// service share one unit, the one TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service when no title view is cached yet or the
					// screen shows no_track; otherwise the current text, such as an error, is
					// kept.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					else {
						if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
					}

					int position = audioService.getPosition();
					String timeText;

					// A position or duration of -1 means unknown and shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					int total = audioService.getDuration();
					timeText = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(timeText);

					// Starts the one-second progress loop only while playing; progressUpdater
					// reschedules itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are handled. The service seeks only when it plays this
						// list, but the time text follows the drag in every case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Set the play/pause buttons based on the current playback state
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The service is missing or playing another list, so every control is reset and
				// disabled.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// Reset the adapter views
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*==============================================================================================
	 * PLAYLIST METHODS
	 *============================================================================================*/

	private void refreshPlaylistView()
	{
		// Make sure we have a recycler view
		if (playlistRecycler == null)
			return;

		PlaylistAdapter adapter;

		// Configure the recycler view to use the current playlist
		{

			// The adapter is created once and afterwards only receives the new playlist, so the
			// recycler keeps one adapter instance.
			if (playlistRecycler.getAdapter() == null) {

				adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio448558);
				playlistRecycler.setAdapter(adapter);
			}
			else {
				adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		}

		// Restore the list position of the playlist
		{
			// Restores the scroll position saved by savePlaylistState from the same activity
			// preferences.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(listIndex);
				}
			}
		}

		// Play or resume playing, if requested
		if (playlist != null && audioService != null) {
			// A requested track plays when the service is stopped, or paused on another list; the
			// request is consumed even when nothing plays.
			if (autoPlayTrackIndex >= 0) {
				boolean serviceUsingManagerPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && serviceUsingManagerPlaylist == false)) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending) {
				boolean serviceUsingManagerPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && serviceUsingManagerPlaylist == false)) {
					playTrack(0);
				}
			}
			else {
				// Neither request is pending, so nothing is played.
				return;
			}
			autoPlayPending = false;
		}
	}

	private void expandPlaylist()
	{
		Intent playlistSetIntent = new Intent("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio448558_PlaylistManager.class);

		// The manager's current playlist is set to a playlist built without the resource arrays;
		// the array ids travel in the intent and the manager does the expansion. It uses the same
		// storage key, source and modes as the local build in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.storageKey = "Audio448558/playlist_874712_742675_448558";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio448558_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistSetIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448558_track_files);
		playlistSetIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448558_track_titles);
		playlistSetIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448558_track_descriptions);
		playlistSetIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448558_track_types);

		playlistSetIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448558_playlist.json");
		// The manager saves after expanding, which is why the expanded branch of
		// PlaylistManagerReceiver does not save again.
		playlistSetIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistSetIntent);

		// Shows refresh progress until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshItem();
	}

	private void savePlaylist()
	{
		Intent playlistSaveIntent = new Intent("com.mivorio.dev742675.app874712.Audio448558.PlaylistManager.action.SAVE",
			null,
			this,
			Audio448558_PlaylistManager.class);

		playlistSaveIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448558_playlist.json");

		// The manager reads the playlist to save from its static current playlist, so this must be
		// set before the service is started.
		Audio448558_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistSaveIntent);
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run()
		{
			// Set the track time and seek bar
			if (audioService != null) {
				if (seekBar != null) {
					// Runs on the seek bar's queue every 1000 ms while playing; once the service
					// stops playing it is not rescheduled, and the next Playing state starts it
					// again.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					}
					else {
						// An unknown position of -1 is passed straight to the seek bar, and the
						// text shows "0:00".
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private ServiceConnection playerServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The binder must be a ServiceBinder. The null checks below cover a missing service
			// reference.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			// Once bound, the controls reflect the service at once, and a paused track on this
			// list resumes the paused blink.
			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Start blinking if the current track is paused
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					// Give the time indicator a slow blink to show it is paused
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Make sure that the service knows about our items
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service list receives the activity list; a matching service
				// list replaces the activity's one, so both share a single instance and the
				// adapter shows it.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service playlist and refresh it
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A requested auto-play happens only after the playlists are reconciled, so
				// playTrack hands the service the reconciled list; each request is then cleared so
				// it runs once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);

					// We have fulfilled our request to "play immediately", so clear this state
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Show shuffle and repeat mode icons
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps the old reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// Stores the cache service from its binder, then calls switchFile with the shared
			// cache file name before mergeAndDelete with this activity's own file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio448558_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Clears the bound flag and the connection handle; audioCacheService keeps its
			// reference.
			cacheServiceBound = false;
			serviceConnectionRef = null;
		}
	};
}
