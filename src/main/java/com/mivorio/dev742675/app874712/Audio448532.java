/*
 * Plays a playlist of audio tracks through a bound AudioService and shows it in a RecyclerView,
 * with play, pause, previous, next, shuffle and repeat controls and a seek bar. The playlist is
 * built straight from string-array resources, or, when it is expandable, loaded, expanded and
 * saved by Audio448532_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * releases them again. onServiceConnected then reconciles the activity's playlist with the
 * service's playlist and redraws the controls. Context-menu entries per track set ringtones after
 * the write-settings and storage permission steps, share text, open a track info dialog fed by
 * background loaders, and drive AudioCacheService downloads.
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
 * Audio activity for music playback and display. It manages
 * the {@link AudioService AudioService} that plays the music.
 */
public class Audio448532 extends MivorioActivity implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;

	/**
	 * A single checker shared by every instance of the activity. isParentReachable asks it, with
	 * the "material" key, whether the parent activity can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the primary colour from the last toolbar swatch that was not -1. onToolbarSwatchReady
     * paints the music controls background with it.
     */
    private int toolbarColor;

	/**
	 * Holds the value from AppStrings.getAppNameId, with -1 meaning unset; onCreate fills it only
	 * in that case. The share actions pass it to AppStrings.getAppName to build their fallback
	 * text.
	 */
	int defaultThemeColor = -1;
	/**
	 * Describes a ringtone request that is waiting on a permission. The code is 1 for ringtone, 2
	 * for notification sound and 3 for alarm, and the index is the playlist position. Both are -1
	 * when nothing is pending, and both go into the instance state so a request survives
	 * recreation while the system permission screens are shown.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestIndex = -1;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Local broadcast manager fetched in onCreate. onStart registers all three receivers with it
	 * and onStop unregisters them, so it must be set before the first onStart.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and it is compared with the no_track string to decide
     * whether the title may be overwritten.
     */
    private String statusText;

	/**
	 * Set by playlistConnection when the service connects and cleared in onDestroy. Every use in
	 * this class checks it for null, because controls can be touched before the binding completes.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;

    /**
     * Set only by cacheConnection. When it is null, the cache actions in onContextItemSelected
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button or by
     * cancelling, and it is saved so that a recreated activity treats the dialog as still showing.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info text. It is captured in onSaveInstanceState, restored in
     * onCreate, reset to 0 for each new dialog, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The text fields below are filled by fillTrackInfo and shown by onPrepareDialog. A null or
     * empty field hides its heading, divider and text, and all of them are saved across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is non-null while the progress dialog is pending,
     * and it is saved as a parcelable; a restored non-null value also counts as restoring track
     * info in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * Loader running for the progress dialog. Cancelling the dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Written by the AudioLoader error callback for bad-status and no-status-page errors, and
     * saved across recreation. isDifferentFromLastHtml compares it with a live stream's uri, and a
     * match makes the dialog show empty info without starting a fetch.
     */
    volatile String lastHtml;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

	/**
	 * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
	 * replays the request once it has found the refresh item.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps its refresh item; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needsRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When set and the service is idle, refreshPlaylistView or onServiceConnected starts track 0
	 * and then clears the flag.
	 */
	private boolean playlistRefreshPending;
	/**
	 * Set to true when a non-configuration instance is retained and reset to false in onPause.
	 */
	private boolean configChanging;
    /**
     * Refresh item of the current options menu. It is null before the menu is created or when the
     * menu dropped the item, and showRefreshProgress and hideRefreshProgress do nothing visible
     * without it.
     */
    private MenuItem refreshMenuItem;

	private Playlist playlist;

	/** True if an intent was sent to bind to the AudioService. */
	private boolean bindRequested;

    /** True if a connection was established to the AudioService. */
	private boolean serviceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceHandle cacheServiceHandle;

	/**
	 * One Toast reused by showToast, so a new message replaces the one showing instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * The views below are looked up lazily and cached. onStop and playTrack drop some of them so
	 * that the next use finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each flag controls one context-menu entry; the entries are added in onCreateItemContextMenu
	 * and checked again in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Starting colours, used until applyToolbarTheme resolves real ones from the toolbar theme;
     * the last line of onCreate calls it.
     */
    private int themeColor = -536870913;
    private int iconTintColor = -536870913;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the thread that builds it, and used to post dialog work back to
     * that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Playlist index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Either
     * refreshPlaylistView or onServiceConnected consumes it and resets it to -1, so it is played
     * at most once.
     */
    private int autoPlayTrack = -1;

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view is looked up lazily, so ticks that arrive before it exists do nothing.
			if (currentTimeView != null)
			{
				// Applies the stored visibility and flips it, so consecutive ticks hide and show
				// the current time in turn.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/** Main view that displays list of tracks */
	protected RecyclerView recyclerView;

	/** Linear layout manager for the RecyclerView {@link #recyclerView} */
	protected LinearLayoutManager layoutManager;

	/**
	 * Called when the user clicks a list item. This sets it as the current track in the player, if it is able to play the file.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position leaves the context menu empty.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		// Group ids encode the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
		// share), and the item id is the playlist position, which onContextItemSelected reads back
		// with getItemId.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only when hasTelephony reports a phone radio, or when no
		// TelephonyManager is available.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Gets the activity title to use for Google Analytics reporting.
	 *
	 * @return a {@link String} representing the activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio448532_activity_title);
	}

	/**
	 * Gets the activity type to use for Google Analytics reporting.
	 *
	 * @return a {@link String} representing the activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
	 * Called when the activity is first created. This function is responsible for
	 * all one-time initialization of the activity. It restores all of the objects
	 * from the bundle and sets up the RecyclerView.
	 *
	 * @param savedInstanceState contains the individual fields that must be restored
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448532_activity_title);

        // Inflates the playback controls into the stub. Passing View.NO_ID keeps the id given by
        // the inflated layout itself instead of renaming the view, and a null result hides the
        // stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout. Every one that is present sends its clicks to
        // onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Find our view that displays the list.
		// Improves performance since changes in content do not
		// change the layout size of the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Filled only while it still holds the unset marker.
        if (defaultThemeColor == -1) {
            defaultThemeColor = AppStrings.getAppNameId(this);
        }

        boolean restoringTrackInfo;
		// The restore block reads the same keys that onSaveInstanceState writes. Keys missing from
		// the bundle give null, false or the stated defaults.
		if (savedInstanceState != null)
		{
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a track info fetch was running, so the restore is treated
			// as restoring track info, which changes the load age chosen below.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			    restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the title view, and records it again in
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			// A -1 default means no ringtone request was waiting.
			permissionRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
			permissionRequestIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		else
		{
			restoringTrackInfo = false;
		}

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, including recreations, since the launching intent stays with
            // the activity.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;
		// While the manager is already loading or expanding, no new load is started. The
		// expandable flags are computed afresh only on first creation and are otherwise taken from
		// the bundle. The refresh spinner is shown only when the manager is expanding.
		if (Audio448532_PlaylistManager.isLoadingOrExpanding(this))
		{
			// This branch is if we just created this activity and the playlist
			// manager is loading or expanding the playlist
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448532_track_types, R.array.Audio448532_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio448532_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			// See if we can load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448532_track_types, R.array.Audio448532_track_files);
			// An expandable playlist is loaded from a JSON file by the manager. The answer arrives
			// as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand it
			// instead.
			if (playlistExpandable)
			{
                needsRefreshAction = true;
                // Load playlist with a very long time to avoid loading it
                // if we are being recreated while showing track info
                long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
				// The age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, when the track info
				// dialog is neither showing nor being restored, and 0 otherwise.
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
                // Create playlist directly from the string arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same storage key as in expandPlaylist, so both paths name the same stored
                // playlist.
                expander.storageKey = "Audio448532/playlist_874712_742675_448532";
                expander = expander.withResources(
                                this,
                                R.array.Audio448532_track_files,
                                R.array.Audio448532_track_titles,
                                R.array.Audio448532_track_descriptions,
                                R.array.Audio448532_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
				refreshPlaylistView();
			}
		}

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the theme colour from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed ad load fires.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
	 * Called when the activity is restarted, but before onStart().
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status starts
        // expandPlaylist, a SAVED status reloads with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable)
		{
            AdHelper.reset();
            PlaylistStatus status = Audio448532_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// The playlist has been expanded in the background; load it
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					// Load playlist again with a very long time to avoid loading it (e.g. after a rotation)
					loadPlaylist(1000L * 60 * 60 * 24);
				}
			}
		}
	}

	/**
	 * Called just before the activity goes to the foreground. Binds the AudioService and registers the receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// The two flags keep a second bind from being issued while one is established or still
		// pending; onStop clears both.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// A START intent with player type 0. BIND_AUTO_CREATE creates the service if needed,
			// and the binder arrives at playlistConnection.onServiceConnected.
			Intent intent = new Intent("com.mivorio.dev742675.app874712.audio.action.START", null, Audio448532.this, AudioService.class);
			intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, BIND_AUTO_CREATE);
		}

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls it again, so each start and stop pair registers and unregisters it once.
        if (audioServiceReceiver == null)
        {
	        // Service broadcasts for state, now-playing text, position, track and error changes.
	        // AudioServiceReceiver ignores them unless the service is playing this activity's
	        // playlist.
	        IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
	        audioServiceIntentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioServiceIntentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
	        audioServiceIntentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
	        audioServiceIntentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
	        audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }
        
        if (setRingtoneReceiver == null)
        {
	        IntentFilter setRingtoneReceiverIntentFilter = new IntentFilter("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
	        setRingtoneReceiverIntentFilter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
	        setRingtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        	broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverIntentFilter);
        }
        
        if (playlistManagerReceiver == null)
        {
	        // Results of the playlist manager's load, save and expand work, plus its errors,
	        // handled by PlaylistManagerReceiver.
	        IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        playlistManagerIntentFilter.addAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        playlistManagerIntentFilter.addAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistManagerIntentFilter.addAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        playlistManagerIntentFilter.addAction("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.ERROR");
	        playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        	broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        // refreshPlaybackUi gets called again when the AudioService connection is established;
        // calling it here also clears the controls while there is no service yet
        refreshPlaybackUi();
	}

	/**
	 * Upkeep tasks when the activity goes offscreen.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Persists the playlist when the activity leaves the screen, unless the manager is already
		// saving or expanding it.
		if (playlistExpandable && !Audio448532_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding covers a connection that is still pending as well as an established one, and
		// clearing both flags lets the next onStart bind again.
		if (serviceBound || bindRequested)
		{
			// The connection is released whether it was established or is still pending, so the
			// next start binds again.
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}

        if (audioServiceReceiver != null)
        {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
	        broadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
	        broadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
        }

        // Dropping the seek bar also stops progressRunnable from rescheduling itself, since it
        // only repeats while seekBar is non-null. The title view is looked up again on the next
        // use.
        trackTitleView = null;
        seekBar = null;

		// Collapses the refresh spinner and clears any pending request to show it.
		hideRefreshProgress();
	}

	/**
	 * Save the position of the first visible track item.
	 */
	private void savePlaybackState()
	{
		// Records the first fully visible row, with -1 (no row fully visible) stored as 0,
		// together with the playback state name and current index. refreshPlaylistView scrolls
		// back to the stored row.
		if (layoutManager == null)
			return;

		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1)
            firstVisible = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisible);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the call returns.
				editor.commit();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been killed. The counterpart to
	 * onResume().
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position each time the activity leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running track info loader and forgets the item it was loading, so no dialog is
		// shown for a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// Stops the blink timer so it no longer touches the time view.
		if (blinkController != null)
			blinkController.stop();
		super.onDestroy();
	}

	/**
	 * Called when the activity receives focus.
     */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returns the data that is to be persisted and cannot go into a Bundle.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change before the
		// superclass returns its retained object.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called after onStart() when the activity is being re-initialized from a previously saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called before the activity can be killed. It stores some information.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when a fetch is pending, so a restore reads null otherwise.
		if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise the key is absent and the restore uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", permissionRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", permissionRequestIndex);
    }

	/**
	 * Builds share text from an item. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)", and the uri is appended after a space for shareable links. With no title
	 * the uri alone is used, without parentheses. A non-empty result is wrapped in listening_to,
	 * and an empty one stays empty.
	 */
	private String describeItem(AudioItem item) {
        String s = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                s = item.title;

                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;

                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artistString;
                        if (hasAlbum)
                            s += ", " + albumString;
                        if (hasYear)
                            s += ", " + yearString;
                    } else {
                        if (hasAlbum) {
                            s += albumString;
                            if (hasYear)
                                s += ", " + yearString;
                        } else {
                            if (hasYear)
                                s += yearString;
                        }
                    }
                    s += ")";
                }
                if (item.isShareableLink()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    s = item.uri;
            }
        }
        // A non-empty description is wrapped in the listening_to format.
        s = s.length() > 0 ? getString(R.string.listening_to, s) : "";
        return s;
    }

    /**
     * Step two of setting a ringtone, taken once writing settings is allowed. It records the
     * request, then either asks for storage permission, after a rationale dialog if the system
     * suggests one, using the ringtone code 1 to 3 as request code, or sets the sound at once when
     * the permission is already granted.
     */
    private void handleRingtonePermission(int ringtoneType, int index)
    {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code equals the ringtone code stored above,
                                        // so onRequestPermissionsResult can tell which sound type
                                        // to set.
                                        ActivityCompat.requestPermissions(Audio448532.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale drops the pending
                                        // request, so nothing resumes later.
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps codes 1, 2 and 3 to the RingtoneManager types. Any other code sets nothing, but
            // the pending request is cleared in every case.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

	/**
	 *
	 * @param maxAgeMillisecs Max age of a playlist file in cache before it gets refreshed
	 */
    private void loadPlaylist(long maxAgeMillisecs)
	{
		// Asks the manager service to load the playlist JSON, accepting a cached file no older
		// than maxAgeMillisecs. The outcome comes back as a broadcast, not as a return value.
		Intent loadIntent = new Intent("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.action.LOAD", null, Audio448532.this, Audio448532_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448532_playlist.json");
		loadIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

    /**
     * Fills the dialog fields from a fetched stream status. With info, the song title follows the
     * track title after two line separators, so "Radio" and "Tune" give "Radio", a blank line,
     * then "Tune". The status block lists online state, listeners, peak, maximum and bitrate.
     * Artist, album and year are reset to empty, which hides their sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference, so only that exact instance counts as
        // empty.
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + sep + sep + info.getSongTitle()
                    : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + sep + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + sep + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + sep + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * Called by every loader callback. It clears the task and pending item at once, then posts the
	 * dialog work to the handler: remove the progress dialog, fill the fields, scroll to the top
	 * and show the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint, and SHUFFLE keeps the current
     * drawable and tints it with the theme colour. Other values reset the icon and return early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconTintColor;
                break;
            case SHUFFLE:
                color = themeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS shows the plain icon; the final setColorFilter gives both active modes the
     * theme colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconTintColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = themeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = themeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both icons follow the persisted modes rather than the service's.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
     * for anything else; setAsRingtone passes only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String s = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    /**
     * Private preferences file that holds the persisted shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev742675.app874712.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException on a stored
     * name that is no longer a constant. The playlist, service and OFF fallbacks are used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the activity playlist, redraws the icon, persists the
     * name synchronously, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            String playlistModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Switching to SHUFFLE reshuffles the activity playlist. The service's playlist is reshuffled
     * only when there is no activity playlist or hasSameOrder reports a different order, so a list
     * already in the same order is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and restored.
     */
    private void setTrackTitle(String s)
	{
        statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

    /**
     * The total and current time views are found on first use and cached; a layout without them
     * simply gets no text.
     */
    private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}
    
	/**
	 * When the menu does not yet have a refresh item, the request is remembered and
	 * onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Starts a fresh expansion. A playlist carrying only the storage key, source, modes and owner
     * class is placed in the manager's static slot before the EXPAND intent is sent. The intent
     * passes the four array resource ids and the file name, and asks for a save afterwards. The
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448532_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio448532/playlist_874712_742675_448532";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio448532_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448532_track_files);
		expandIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448532_track_titles);
		expandIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448532_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448532_track_types);
		expandIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448532_playlist.json");
		expandIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * The playlist travels through the manager's static slot, so it must be set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.action.SAVE", null, Audio448532.this, Audio448532_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448532_playlist.json");
		Audio448532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Replace the view adapter to show a new playlist.
	 */
	private void refreshPlaylistView()
	{
        // Creates the adapter on the first call and later only swaps its playlist. It then scrolls
        // to the row saved by savePlaybackState and, once the service is bound, honours a pending
        // auto-play or refresh request.
        if (recyclerView == null)
            return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448532);
			recyclerView.setAdapter(adapter);
		}
		else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}

        // Is there a track to play immediately?
        if (playlist != null && audioService != null)
        {
            // An auto-play request is honoured only when the service is stopped, or paused on a
            // different playlist. It is cleared either way, so it is tried at most once.
            if (autoPlayTrack >= 0) {
                // For example, with autoPlayTrack 3, a stopped service starts track 3, and a
                // service paused on a different playlist also starts it. A service paused on this
                // playlist or playing does not, but the request is cleared either way.
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh the method returns here, leaving the flag untouched.
                if (!playlistRefreshPending)
                    return;
                boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            playlistRefreshPending = false;
        }
	}

	/**
	 * Marks the index as current in the activity playlist. Playback is requested only if the
	 * adapter has an item there and the service is bound: the service receives this playlist with
	 * start index 0 and auto-play off, then a play intent carrying the index.
	 */
	private void playTrack(int index)
	{
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        Object obj = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (obj != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio448532.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", index);

            startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi's condition true, so the
			// title is refreshed from the service's now-playing text.
			trackTitleView = null;

            // Without a bound service it binds with the same play intent and lets
            // onServiceConnected refresh the UI; otherwise it refreshes now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The seek bar is found again on each call, since onStop drops it. Controls are enabled only
     * while the service is playing this playlist; otherwise everything is reset to "0:00", the
     * no_track title and a stopped blink, and the rows are redrawn.
     */
    private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.hasTrack();
				if (hasTrack)
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view is not cached yet, no text was set,
					// or the text is the no_track placeholder, so other text such as an error
					// message is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();
                    String s;
					// A position or duration of -1 is shown as 0 and "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						s = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
                        s = "0:00";
					}
					setCurrentTimeText(s);

					pos = audioService.getDuration();
                    s = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
					setTotalTimeText(s);

					if (audioService.isPlaying())
					{
						// Starts the one-second ticker that keeps the bar and time in step while
						// playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service plays this playlist; the
				// time text follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
		}
	}

	/**
	 * The play button is hidden and the pause button shown only when playing is true and the
	 * service is on this playlist, so exactly one of the two is visible.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean playingExpectedTrack = (playing ? isPlayingPlaylist() : false);
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingExpectedTrack)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingExpectedTrack)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    void stopTitleBlink()
    {
        // Forces the time view visible, so stopping on a hidden tick does not leave it blank.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }

    private void clearSeekBar()
    {
        // Looks the bar up if onStop dropped it, and resets both progress and time text.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True if the AudioService is currently using this activity's playlist.
     */
    private boolean isPlayingPlaylist()
    {
        // Depends on Playlist.isSameAs, not on object identity, and is false while no service is
        // bound.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isLocalFilePresent(String path)
    {
        // Needs the bound cache service to turn a cached file name into a path; without it every
        // file counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the given playlist to the AudioService, carrying over the current track and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service's playlist neither matches the activity's nor is the same as the new one,
        // the service keeps its own. Otherwise the current index is carried over: from the service
        // playlist when its item agrees with the service's current item, else by finding that item
        // in the new playlist, first by object and then by uri. The playback state is copied as
        // well.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                // For example, service index 4 while the playing item now sits at 6 in the new
                // list: indexOf returns 6, and the new playlist's current index becomes 6.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        index = -1;
                    }
                }
                // Only a valid index is applied, so a track missing from the new list leaves its
                // current index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid item
     * that is not a live stream, and telephony when the type is a ringtone. Each failed check
     * shows a long toast and stops; otherwise SetRingtoneService receives the item, playlist
     * folder and type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // A pending spinner request is replayed now that the refresh item exists. Without the
        // refresh action the item is removed and the cached reference cleared.
        if (needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                // OFF and any unlisted mode check the off item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistView can scroll back after
				// the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

			case R.id.share:
				{
					String shareText = "";
					// Shares the service's now-playing text, unless it is the no_track
					// placeholder, followed by the item's uri for shareable links. With no track
					// in the service it describes the playlist's current item, and empty text
					// falls back to the app name.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, title);
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isShareableLink()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
					}
					else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							shareText = describeItem(playlist.getCurrentItem());
						}
					}
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, AppStrings.getAppName(Audio448532.this, defaultThemeColor));
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				break;

			// The repeat items need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The mode is applied, and the item is still passed on to the superclass handler.
                handled = false;
				break;

			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// The stop intent targets the service class obtained from the bound instance.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio448532.this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while it is flagged as showing and its view has been
        // inflated. The title falls back to track_has_no_title, and each optional section below is
        // shown only when its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out; a
                    // scroll applied earlier would find no content to move.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        AudioLoader.AudioLoadListener streamListener = new AudioLoader.AudioLoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only these two error codes record the returned html; other
                                // errors leave lastHtml unchanged.
                                if (code == AudioLoader.ERROR_BAD_STATUS || code == AudioLoader.ERROR_NO_STATUS_PAGE) {
                                    lastHtml = html;
                                }
                            }
                        };
                        AudioLoader task = new AudioLoader(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(fileListener);
					trackInfoTask = task;
					try {
						String fullFilename = item.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty
						// or null folder opens the uri as given.
						if (folder != null && !"".equals(folder)) {
							fullFilename = folder + "/" + fullFilename;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFilename)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask task = new StreamTrackInfoTask(fileListener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
			}
			else {
                // With no pending item, the progress dialog is removed again on the handler.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
			}
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the
     * scroll offset. The progress dialog's cancel listener cancels a running loader and removes
     * the dialog, which makes showDialog create a new one next time.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id)
    {
		switch (id) {
			case DIALOG_TRACK_INFO: {
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					return new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showingTrackInfo = false;
										}
									}
							)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
				}

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return d;

			default:
				return super.onCreateDialog(id);
		}
    }

    /**
     * False for a null url. Otherwise true unless the url equals lastHtml; for example, "x"
     * against a null lastHtml gives true.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean different = false;
        if (url != null) {
            different = !url.equals(lastHtml);
        }
        return different;
    }

    @Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Each play tap hands the activity playlist to the service and asks for its
					// current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio448532.this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio448532.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio448532.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, the service moves to the previous track;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio448532.this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances, or the local playlist advances
				// manually and the rows are redrawn.
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio448532.this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone codes used by handleRingtonePermission. An empty
        // result array means the request was cancelled. A grant resumes with the stored playlist
        // index, and the pending request is cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position set in onCreateItemContextMenu, and the group
        // id selects the action.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The sound actions first need permission to write system settings. If it is missing,
            // handleWriteSettingsPermission asks for it, and onActivityResult resumes with the
            // storage step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // matching loader.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.trackType.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Shares the item's description, or the app name when the description is empty; a
            // missing playlist or item shows the matching error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    int errorMesageId = 0;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String shareText = describeItem(item2);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppStrings.getAppName(Audio448532.this, defaultThemeColor));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            errorMesageId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorMesageId = R.string.error_no_playlist;

                    if (shareIntent != null)
                        startActivity(shareIntent);
                    else
                        Toast.makeText(this, errorMesageId, Toast.LENGTH_LONG).show();
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Download then play, for remote items that are not live streams. The play
            // PendingIntent carries the position, playlist id, manager prefix, title and a
            // PendingIntent to reload the playlist. Each gets its own IdGenerator request code, so
            // distinct requests do not replace one another. The cache service is called directly
            // when bound, otherwise it receives a DOWNLOAD intent with auto-play.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
                        final int intentKey = IdGenerator.next();
                        final Playlist playlist2 = playlist;
                        final String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.PLAY", null, Audio448532.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX", Audio448532_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio448532_PlaylistManager.createLoadIntent(this, "Audio448532_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(Audio448532.this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        final PendingIntent playPending = PendingIntent.getService(Audio448532.this, intentKey, playIntent, 0);
                        if (playPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, Audio448532.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio448532.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Pause, and below stop, act only when the position is the service's current track on
            // this playlist.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio448532.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio448532.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restarts from the beginning. For the current track it seeks to 0 and resets the
            // saved progress; for other tracks only the saved progress is reset, which needs the
            // bound cache service. Rows are redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean handled = false;
                    if (isCurrent)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Download only, for remote items that are not live streams, by direct call or
            // DOWNLOAD intent with auto-play off.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, Audio448532.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            // Deletes the cached copy, by direct call or by a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DELETE", null, Audio448532.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A primary of -1 takes the foreground colour of the toolbar theme, keeping the previous
     * colour if the theme attribute does not resolve; any other value is used as is. The inactive
     * tint is derived from the same theme. Playback controls and texts get the theme colour, and
     * the mode indicators get the inactive tint.
     */
    private void applyToolbarTheme(int primary)
    {
        // Toolbar defined in ancestor MivorioActivity
        if (primary == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                themeColor = ThemeUtils.getForegroundColor(toolbarTheme);
            }
        } else {
            themeColor = primary;
        }
        iconTintColor = themeColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            iconTintColor = ThemeUtils.getInactiveColor(toolbarTheme, themeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the activity's content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int text)
    {
        // A primary of -1 leaves the controls background unchanged. The text colour is passed to
        // applyToolbarTheme, so -1 there also falls back to the theme.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) {
                lo.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    /**
     * Step one of setting a sound. It records the request and, when confirmed, opens the system
     * write-settings screen for this package with request code 50; declining or cancelling clears
     * the request.
     */
    private void handleWriteSettingsPermission(int ringtoneType, int index)
    {
        permissionRequestCode = ringtoneType;
        permissionRequestIndex = index;

        // Show an explanation to the user asynchronously; after the user
        // sees the explanation, open the system settings to grant the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev742675.app874712"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the settings screen resumes the stored request with the storage step when
        // writing is now allowed and a request is pending; otherwise the request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continue the request that was waiting for the settings permission
                if (permissionRequestCode != -1 && permissionRequestIndex != -1)
                {
                    handleRingtonePermission(permissionRequestCode, permissionRequestIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	private void showToast(String s)
    {
        // Empty or null messages are ignored.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings permission, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * The binder exposes the service through serviceRef. After connecting it refreshes the
	 * controls, starts the blink if this playlist is paused, and reconciles playlists. It then
	 * honours an auto-play index before a pending refresh, which starts track 0, and finally
	 * redraws the mode icons.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the activity adopts the service's
                    // object and hands it to the adapter, so current index and state changes made
                    // through either side are seen by both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no playlist or an empty one receives the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            updateModeIcons();
		}

		/**
		 * Called when the connection to the AudioService is lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared. bindRequested stays set, so onStart does not bind
			// again until onStop resets it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Switches the cache to the shared file first and then merges the per-activity file
			// into it and deletes it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio448532_cache.dat");
		}

		/**
		 * Called when the connection to the AudioCacheService is lost.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
            // Runs on the seek bar's message queue. It stops when the service or seek bar is gone
            // and posts itself again one second later only while the service is playing.
            if (audioService == null)
                return;
            if (seekBar != null)
			{
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    // A -1 position is passed to the bar, which ProgressBar clamps to its minimum,
                    // and the text shows "0:00".
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the persisted modes, is synced into the service and shown. A playlist that
     * is not loaded triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceNeedsRefresh = true;
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no playlist or has one that is the same as the old activity playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceNeedsRefresh = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio448532_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded playlist is saved back with its modes applied.
                    savePlaylist();
                    if (serviceNeedsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load but without a save, since the expand request already asked for
            // one, and the refresh spinner is hidden.
            if ("com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceNeedsRefresh = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceNeedsRefresh = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromManager = Audio448532_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceNeedsRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only the ERROR action gets past this condition; SAVED falls through doing nothing.
            if (!"com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev742675.app874712.Audio448532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
        }
	}

    public class AudioServiceReceiver extends BroadcastReceiver
	{
    	public AudioServiceReceiver()
    	{
    	}

    	@Override
        public void onReceive(Context context, Intent intent)
    	{
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            	return;

            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action))
			{
                String stateName = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and pause button and resets the time. Stopped clears
                // the bar and blanks the title unless it is the placeholder. Playing runs a full
                // refresh, which also restarts the ticker. Paused shows play and starts the blink.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
					case Preparing:
						if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
						    seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
                        clearSeekBar();
						updatePlayButtons(false);
						stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
    						setTrackTitle("");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null)
				{
					// A missing position extra moves the bar to 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. When the service has stopped and the
				// title holds real text, the title is blanked instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
				    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files on disk and the playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Its fields are read from a background thread, and each result is applied through the
         * cache service.
         */
        Audio448532 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With a service, each item is reconciled: a downloaded flag is cleared when its file
            // is gone or caching is off, a DOWNLOADED state without the flag is set or reset to
            // NONE by file presence, queued remote downloads start when auto-download is on, and
            // PLAYING or STREAMING on other tracks becomes STOPPED. The loop ends early on
            // cancellation.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canReadFiles = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        boolean isCurrent = playlistItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem entry = activity.audioCacheService.getItem(uri);
                            if (entry.downloaded) {
                                // For example, an entry flagged downloaded whose file is missing
                                // gets its flag cleared and marks the list as changed.
                                if (!(canReadFiles && activity.isLocalFilePresent(entry.fileName))) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canReadFiles && activity.isLocalFilePresent(entry.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = entry.state;
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing, or
                        // PAUSED; a stopped current track is skipped by the continue and left as
                        // it is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState playingState;
                            if (activity.audioService.isPlaying()) {
                                playingState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playingState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playingState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // checked against the files on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem entry = activity.audioCacheService.getItem(uri);
                            if (entry.downloaded) {
                                if (canReadFiles && activity.isLocalFilePresent(entry.fileName))
                                    continue;
                                activity.audioCacheService.setFlag(uri, false);
                            } else {
                                if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (canReadFiles && activity.isLocalFilePresent(entry.fileName)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
