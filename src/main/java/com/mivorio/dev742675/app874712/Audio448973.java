/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, sending it startService intents and following it through local broadcasts. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio448973_PlaylistManager, whose results arrive as broadcasts and are handed over through its
 * static last-playlist slot. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the activity's playlist and the service's. A per-track context menu sets sounds after
 * permission steps, shares text, manages cached downloads and opens a track info dialog that
 * background loaders fill.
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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener; refreshList passes this same instance three times when it builds the
 * PlaylistAdapter.
 */
public class Audio448973 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    // -----------------------------------------------------
    // Constants
    // -----------------------------------------------------
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Keys in the activity's own preferences (getPreferences); savePlaylistState writes all three
     * on each pause, and refreshList reads the list index back to restore the scroll position.
     */
    private static final String LIST_STATE_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle keys for the track info dialog's text and scroll offset, written in
     * onSaveInstanceState and read back in onCreate so an open dialog survives recreation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Bundle keys for the title text, refresh-menu flags and a permission request still in
     * progress; a pending request must survive because the permission and settings screens can
     * cause the activity to be recreated.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_MENU_ENABLED_KEY = "NeedRefreshAction";
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String PENDING_REQUEST_CODE_KEY = "PendingRequestType";
    private static final String PENDING_TRACK_INDEX_KEY = "PendingTrackIndex";

    /**
     * Bundle keys for the item whose info is being fetched, the last stream URI held in
     * lastBadHtml, and whether the info dialog is showing; either of the first and last makes
     * onCreate load the playlist with no cache age allowed.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * PLAY_ACTION is used only by the download-then-play context action; START_ACTION is the
     * action of the intent used to bind AudioService in onStart.
     */
    private static final String PLAY_ACTION = "com.mivorio.dev742675.app874712.audio.action.PLAY";
    private static final String START_ACTION = "com.mivorio.dev742675.app874712.audio.action.START";

    /**
     * Extra names read by AudioServiceReceiver from the now-playing-text and error broadcasts;
     * they are public so the code sending those broadcasts can use the same names.
     */
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE";

    // -----------------------------------------------------
    // Member variables
    // -----------------------------------------------------
    private Playlist playlist;
    /**
     * The loader currently fetching info for the dialog; it is cancelled when the progress dialog
     * is cancelled and in onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a loader thread's write is seen by the UI thread; isNewHtml refuses to fetch
     * stream metadata again for a URI equal to this value.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; on restore it also
     * forces a cache-free playlist load.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; set before showDialog(3) so onPrepareDialog knows
     * which loader to start, and parcelled in the saved state while non-null.
     */
    AudioItem pendingTrackItem;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so playlist manager results are
     * only received while the activity is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int swatchColor;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view is missing; several
     * paths compare it with the no_track placeholder before deciding to overwrite it.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while it is null
     * startRefreshAnimation can only set progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending defers the refresh animation until the menu exists; needRefresh keeps the
     * refresh item in the menu; playlistExpandable says the playlist comes through the playlist
     * manager rather than straight from resources.
     */
    private boolean progressPending;
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Each flag gates both adding a context menu entry and acting on it in onContextItemSelected;
     * shareIconEnabled decides whether the options menu pins the share item or removes it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * State of the cache service binding; cacheConnection sets and clears cacheBound, and the
     * context actions use audioCacheService directly when it is set, otherwise falling back to
     * startService intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheServiceHandle pendingCacheTask;

    /**
     * Registered in onStart and unregistered in onStop along with the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Texts for the track info dialog, filled by setTrackInfo and laid out by onPrepareDialog; an
     * empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // View
    private View trackInfoView;
    /**
     * Created in onCreate before onStart registers receivers on it, so broadcasts stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Views cached on first lookup by their setters; onStop nulls titleView and seekBar so they
     * are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Pending permission request
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Colors
    int accentColor = -1;
    /**
     * Starting values, used until applyToolbarTheme resolves the theme colors; activeColor tints
     * the main controls and inactiveColor tints shuffle and repeat when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // -----------------------------------------------------
    // Private member variables - playback
    // -----------------------------------------------------

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef; the null checks below and
            // throughout the class guard uses of audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the blink check so the seek bar, times and play/pause buttons already
            // reflect the service when blinking starts.
            refreshPlaybackUi();

            // If the service is paused, start blinking the current time
            if (audioService != null
                    && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused
                    && blinker != null)
            {
                blinker.start();
            }

            // Needs audioService, which is why the playlist hand-over and any requested autoplay
            // wait for this callback.
            validatePlaylist();

            // Both modes come from shared preferences first, so the indicators show the user's
            // stored choice rather than whatever the service's playlist holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference, which lets playTrack
            // rebind while still sending intents to the old service class.
            serviceBound = false;
        }
    };

    /**
     * Reconciles the activity's playlist with the service's after connecting: an empty or missing
     * service playlist receives ours, an equivalent one replaces ours so its repeat, shuffle and
     * current track win, and a different non-empty one is left untouched; then any pending
     * autoplay runs.
     */
    private void validatePlaylist()
    {
        if (playlist != null && audioService != null)
        {
            Playlist svcList = audioService.getPlaylist();
            if (svcList == null || svcList.size() == 0)
            {
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off are set at every hand-over in this class before
                // any play intent is sent.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameAs(svcList))
            {
                // Use the service's instance, so its repeat mode, shuffle mode and current track are kept
                playlist = svcList;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Need to use the new Playlist in the adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(svcList);
                }
            }

            // If autoplay requested, start playing
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Binding for the cache service; on connect it switches to the current cache file before
     * merging the older file into it, so merged records land in the file now in use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            // Merge the old cache file name into the current one
            audioCacheService.mergeAndDelete("Audio448973_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Any queued cache work is dropped with the connection.
            pendingCacheTask = null;
        }
    };

    // These values are used for the blinking current time while paused
    private BlinkTimer blinker;
    private boolean blinkVisible = false;

    // -----------------------------------------------------
    // Handlers and runnables
    // -----------------------------------------------------
    private final Handler handler = new Handler();

    // -----------------------------------------------------
    // Used in animating the blinking time
    // -----------------------------------------------------
    {
        blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    // -----------------------------------------------------
    // Private runnable to sync progress bar with player
    // -----------------------------------------------------
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the time label shows "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar keeps each poll one second after the previous
                        // one while playback continues.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent, or -1; consumed by validatePlaylist or
     * refreshList, whichever first sees both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands our playlist to the service on every press and asks it to play our
            // current index, or 0 without a playlist; with no service reference nothing happens.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, Audio448973.this, audioService.getClass());
                i.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, Audio448973.this, audioService.getClass());
                startService(i);
            }
            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, Audio448973.this, audioService.getClass());
                startService(i);
            }
            return;
        }

        if (id == R.id.prev)
        {
            // When the service is playing this playlist, previous goes to the service; otherwise
            // only the playlist's current index moves and the list is redrawn, so the highlight
            // changes without starting playback.
            if (isPlaybackActive())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, Audio448973.this, audioService.getClass());
                startService(i);
                return;
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next)
        {
            // Same split as previous: the service steps when it owns this playlist, otherwise the
            // playlist advances locally as a manual step.
            if (isPlaybackActive())
            {
                Intent i = new Intent(audioService.getNextAction(), null, Audio448973.this, audioService.getClass());
                startService(i);
                return;
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle)
        {
            // Shuffle has two states; each press flips the mode read from preferences and shows a
            // toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each
            // new mode.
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
            }
            return;
        }
    }

    /**
     * Looks the view up once and caches it; if the layout lacks it the call does nothing.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and shows "0:00".
     */
    private void resetSeekProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds all playback controls from the service. It always looks the seek bar up again and
     * returns at once if the layout has none, leaving buttons and times unchanged. When this
     * playlist is the service's, it sets range, position, times and buttons; otherwise it disables
     * the bar, zeroes it, shows the placeholder title and redraws the list.
     */
    private void refreshPlaybackUi()
    {
        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // If this playlist is the service's, bring the seek bar, times and buttons up to date
        if (audioService != null && isPlaybackActive())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // Ensure that statusText is set correctly.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set the initial position
                String currentTime;
                int duration;
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    currentTime = TimeFormatter.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                // Set the total time
                duration = audioService.getDuration();
                // A duration of -1 shows "0:00", as for the position.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Request updates
                if (audioService.isPlaying())
                {
                    // Starts the one-second polling; progressRunnable keeps reposting itself while
                    // the service plays.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Hook up the user seeking listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        // Seek only if user initiated the seek
                        if (audioService != null)
                        {
                            if (isPlaybackActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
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

            // Ensure button images are correct
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Stop blinking seek time (if it is blinking)
            stopBlinking();

            // Adapter may be empty, so check for null
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible when both exist. Pause shows only when showPause
     * is true and this playlist is active; a service playing another list therefore still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean isCurrent = showPause && isPlaybackActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index as current, then, if the adapter has an item there and a service reference
     * exists, hands over the playlist and sends a play intent for that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Both the adapter row and the service reference are needed; without either, only the
        // current index changed.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // audioService can outlive a disconnection, so when no longer bound the same play
            // intent is used to bind again; onServiceConnected then refreshes the controls instead
            // of this method.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        // Tapping on an item starts playback at that zero-based index
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. Each entry's item id is the row position and its group id the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
     * decodes; an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Context menu for audio element
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item the header is generic and the info entry is left out, but the
                // other entries are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                // Ringtones are offered only on devices with a phone radio, matching the check in
                // setAsSound.
                if (isCellularAvailable())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one track. Examples: title "Song", album "Best" and year "1999" give
     * "Song (Best, 1999)"; an artist "Band" with no album gives "Song (Band)"; only a title gives
     * "Song". A stream's URL is appended after a space. Without a title, the URL alone is used.
     * A non-empty result is wrapped in R.string.listening_to.
     */
    private String buildTrackText(AudioItem item)
    {
        // Stays empty when there is no item, or no title and no URI, so the method then returns ""
        // and callers use their own fallback.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                // The parenthesised part is built only when at least one of album, artist or year
                // is present.
                if (showAlbum || showArtist || showYear)
                {
                    text += title;
                    text += " (";
                    // Album comes first, then artist, then year: album "Best", artist "Band" and
                    // year "1999" give "Song (Best, Band, 1999)", and artist "Band" with year
                    // "1999" but no album give "Song (Band, 1999)".
                    if (showAlbum)
                    {
                        text += album;

                        if (showArtist)
                        {
                            text += ", " + artist;
                        }

                        if (showYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (showArtist)
                    {
                        text += artist;

                        if (showYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Only items marked as shareable links get their URI appended.
                if (item.isShareableLink())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // An empty result is returned as "" instead of being wrapped, so callers can tell nothing
        // was built.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Handles the service's local broadcasts, ignoring all of them unless this playlist is the one
     * the service plays; registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isActive = isPlaybackActive();
            if (!isActive)
            {
                return; // Not our concern
            }

            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws for null or unknown names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Preparing shows the new now-playing text, shows pause since playback is
                    // starting, stops any blinking and resets the position to zero.
                    case Preparing:
                        // Set UI for Preparing
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title, unless the no-track placeholder is already
                        // shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes everything, which also sets the new duration and
                        // restarts position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the position in place and starts the blink.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Playback state for an element may have changed.
                // Adapter may be empty, so check for null
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Pushed position updates, for example after a seek; a missing extra counts as
                    // 0.
                    int pos = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the placeholder; while the service is stopped and a real title
                // is showing, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Once stopped, clear the title instead of showing the new text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Track changes are ignored here; the state broadcasts that follow update the UI.
            if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Records the request before acting so the permission result can finish it. Without the
     * storage permission it either shows a rationale dialog first or asks directly, using the same
     * code 1 to 3 as the request code; with the permission it sets the sound at once and clears
     * the pending values.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Ask for confirmation first
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, not the parameter, as both hold the same value
                                // at this point.
                                ActivityCompat.requestPermissions(Audio448973.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), handler, cancelHandler);
            }
            else
            {
                // No rationale needed, so the system dialog is shown directly;
                // onRequestPermissionsResult picks the request up.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is granted; request codes 1, 2 and 3 map to sound types 1, 2 and 4
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Receives the playlist manager's results. The playlist itself is not in the intent: the
     * receiver takes it from Audio448973_PlaylistManager.getLastPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, against the old one: true when the
                // service has no playlist or plays one equivalent to ours, so the new list should
                // go to the service too.
                boolean playlistActive = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // We need to use the current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio448973_PlaylistManager.getLastPlaylist();
                if (loaded != null)
                {
                    // Update defaults from preferences
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateRoster aligns the current track with the service first; savePlaylist
                    // then stores this playlist as the manager's last playlist and asks for it to
                    // be saved.
                    updateRoster(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Once we have a playlist, we can update the service
                    if (playlistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Now let the list reflect the playback state
                    refreshPlaybackUi();

                    // If service is in Paused state, start the time blinking
                    if (audioService != null
                            && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused
                            && blinker != null)
                    {
                        blinker.start();
                    }
                }
                return;
            }

            if ("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt by expanding it.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that nothing is saved here (the expand request
                // already asks the manager to save) and the playback controls are not refreshed.
                boolean playlistActive = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // We need to use the current repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio448973_PlaylistManager.getLastPlaylist();
                if (loaded != null)
                {
                    // Update defaults from preferences
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateRoster(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, ending the animation started by
                // expandPlaylist.
                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error needs the refresh animation stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Brings a newly loaded playlist in line with the service's current playlist and hands it to the service.
     */
    private void updateRoster(Playlist newPlaylist)
    {
        // Does nothing without both a service and a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcList = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below.
            if (svcList != null)
            {
                Playlist.checkConsistency();
                if (!svcList.matches(playlist))
                {
                    // If the service plays a list that differs from both the old and the new
                    // playlist, the service is left alone and nothing is handed over.
                    if (!svcList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Finds the service's current track: the service list's current index is used
                    // only when its item matches what the service plays; otherwise the new list is
                    // searched by item, then by URI. For example, a track at index 4 in the old
                    // list and index 6 in the new one becomes current at 6.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons.
     *
     * @param message    The message to show.
     * @param handler    The handler which will be invoked when the buttons are tapped.
     * @param onDismiss  The handler which will be invoked if the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onDismiss)
    {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Audio448973.this);
        b.setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(onDismiss);
        android.support.v7.app.AlertDialog alertDialog = b.create();
        alertDialog.show();
    }

    // -----------------------------------------------------
    // Called when the activity is first created
    // -----------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448973_activity_title);

        // Prepare the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // Set the layout for the ViewStub
            musicControls.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up as a LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                // Inflation failed for some reason. Set it to Gone.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control is optional; a missing one is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Prepare the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes will not change the view's own size, so it skips re-measuring on
        // updates.
        recyclerView.setHasFixedSize(true);
        // We will use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppStrings.getAppNameId(this);
        }

        // True when the info dialog or an info fetch is being restored; that load then allows no
        // cached playlist.
        boolean noPlaylist = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            noPlaylist = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null)
            {
                noPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Shows the saved title right away instead of waiting for the service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
            needRefresh = savedInstanceState.getBoolean(REFRESH_MENU_ENABLED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
            // -1 is the default meaning no permission request was pending.
            pendingRequestCode = savedInstanceState.getInt(PENDING_REQUEST_CODE_KEY, -1);
            pendingTrackIndex = savedInstanceState.getInt(PENDING_TRACK_INDEX_KEY, -1);
        }

        // Get track number to play, if passed.
        // Will be -1 if no extra was provided
        Intent autoPlayIntent = getIntent();
        if (autoPlayIntent != null)
        {
            // The AutoPlayTrack extra is a zero-based row to start playing; -1 when absent.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, its result will arrive by broadcast, so
        // nothing is started here.
        if (!Audio448973_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448973_track_types, R.array.Audio448973_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Only hit cache if we are not showing track info
                long maxAge = (showingTrackInfo || noPlaylist) ? 0 : 60000 * 60 * 24;
                loadPlaylist(maxAge);
            }
            else
            {
                // Create the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio448973/playlist_874712_742675_448973";
                Playlist.PlaylistExpander withResources = expander
                    .withResources(
                        this,
                        R.array.Audio448973_track_files,
                        R.array.Audio448973_track_titles,
                        R.array.Audio448973_track_descriptions,
                        R.array.Audio448973_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        }
        else
        {
            // Only on a fresh start are the flags recomputed; after recreation the saved values
            // were already restored.
            if (savedInstanceState == null)
            {
                // Make sure user can use the Refresh menu item
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448973_track_types, R.array.Audio448973_track_files);
                needRefresh = playlistExpandable;
            }

            // Remind the user that the playlist is expanding
            if (Audio448973_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * color -1 means resolve the active color from the toolbar theme; if that theme attribute is
     * missing, activeColor keeps its earlier value. The inactive color is derived from the active
     * one, or equals it without a theme; active tints the main controls and times, inactive tints
     * shuffle and repeat.
     */
    private void applyToolbarTheme(int color)
    {
        // -1 means: derive the active color from the toolbar theme
        if (color == -1)
        {
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                Context themed = ThemeUtils.createThemedContext(this, toolbarResId);
                activeColor = ThemeUtils.getForegroundColor(themed);
            }
        }
        else
        {
            activeColor = color;
        }
        // For shuffle and repeat, the inactive color differs
        inactiveColor = activeColor;

        // Convert inactive color to something softer
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            Context themed = ThemeUtils.createThemedContext(this, toolbarResId);
            inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A statusBarColor of -1 leaves the controls' background unchanged, but the text colors are
     * reapplied either way; a swatchTextColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor)
    {
        if (statusBarColor != -1)
        {
            // Set music controls to swatch color
            swatchColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    // -----------------------------------------------------
    // Called just before the activity becomes visible
    // -----------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();

        // Stream or local?
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent i = new Intent(START_ACTION, null, this, AudioService.class);
            i.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        //-------------
        // Service events
        //-------------
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //-------------
        // Set ringtone service
        //-------------
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //-------------
        // Playlist manager
        //-------------
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is only nulled in onDestroy, so after a restart the previous reference is
        // used until the new connection replaces it.
        refreshPlaybackUi();
    }

    // -----------------------------------------------------
    // Called when the activity is fully hidden
    // -----------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio448973_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet must be unbound as well, hence both flags are checked.
        if (serviceBound || serviceBinding)
        {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropped so they are looked up afresh after the activity restarts.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // -----------------------------------------------------
    // Called just before the activity can be destroyed
    // -----------------------------------------------------
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
        if (blinker != null)
            blinker.stop();

        super.onDestroy();
    }

    // -----------------------------------------------------
    // Called when the activity is no longer active
    // -----------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();

        // Persists the list scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Let the playlist manager decide whether the playlist needs reloading
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio448973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // Scroll offset is read live from the dialog only while it is showing; otherwise the key
        // is absent and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING_KEY, progressPending);
        outState.putBoolean(REFRESH_MENU_ENABLED_KEY, needRefresh);
        outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        outState.putInt(PENDING_REQUEST_CODE_KEY, pendingRequestCode);
        outState.putInt(PENDING_TRACK_INDEX_KEY, pendingTrackIndex);
    }

    /**
     * Saves the first fully visible row and the playlist's state and current index in the
     * activity's own preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save the current scroll state
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so position 0 is
            // saved.
            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_STATE_KEY, pos);

                    // Also save the current track and play state
                    if (playlist != null)
                    {
                        // playlist.playbackState is assumed to be non-null here.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, restores
     * the saved scroll position, then runs any pending autoplay once both playlist and service
     * exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448973));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int pos = settings.getInt(LIST_STATE_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND a different
                // list). For example, a service paused on this same list is not interrupted, while
                // a stopped service starts the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Nothing pending, so autoPlayPending is left as it is.
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int selectedId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any other repeat mode also checks the off item.
                int selectedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(selectedId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.action.LOAD",
            null, this, Audio448973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448973_playlist.json");
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.action.SAVE",
            null, this, Audio448973_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448973_playlist.json");
        Audio448973_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev742675.app874712.Audio448973.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio448973_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio448973/playlist_874712_742675_448973";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // This local shadows the field; the field is replaced only when the expanded result
        // arrives.
        Playlist playlist = expander.build();
        Audio448973_PlaylistManager.setLastPlaylist(playlist);

        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448973_track_files);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448973_track_titles);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448973_track_descriptions);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448973_track_types);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448973_playlist.json");
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start animating the refresh item
        startRefreshAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            String shareText = "";

            // Either check service, or use playlist's current index
            if (audioService != null && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item1 = audioService.getCurrentItem();
                // A shareable link's URI follows the now-playing text after a space, or stands
                // alone when there is no text.
                if (item1 != null && item1.isShareableLink())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem item1 = playlist.getCurrentItem();
                shareText = buildTrackText(item1);
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppStrings.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Persist the list state first
            savePlaylistState();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, Audio448973.this, audioService.getClass());
                startService(i);
            }
            handled = true;
        }

        if (!handled)
        {
            // Let base class handle the rest
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6: show track info
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null)
                {
                    trackItem.trackType.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Sound entries need the write-settings permission first on API 23 and later; with it
            // they go on to the storage permission step, without it the user is first sent to
            // system settings.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionThenSet(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionThenSet(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermissionThenSet(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                // Share builds the text from this row, falling back to the app name when the row
                // gives none.
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null)
                        {
                            String shareText = buildTrackText(trackItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppStrings.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download then play applies only to remote files that are not live streams. The play
            // request is wrapped in a PendingIntent for the cache to fire when the download
            // completes, and a separate PendingIntent lets the service reload the playlist.
            case 11:
                // Download, then play
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream())
                    {
                        // Fresh request codes keep this PendingIntent from being matched with and
                        // reusing an earlier one for the same component.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent(PLAY_ACTION, null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                        if (current != null)
                        {
                            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448973_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio448973_PlaylistManager.createLoadIntent(this, "Audio448973_playlist.json");
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Calls the bound cache service directly when available, otherwise starts
                        // it with a download intent carrying the same autoplay request.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri, false, true, pendingPlay);
                        }
                        else
                        {
                            Intent download = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", trackItem.uri);
                            download.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download only, for the same kind of track; no playback follows.
            case 12:
                // Download only
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent download = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", trackItem.uri);
                        download.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it the break below
                // still reports the item as handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the service's current track of this same playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Rewind seeks the service only when this row is the current track, and in either case
            // resets the cached progress to 0 if the cache service is bound; the list is redrawn
            // only when something changed.
            case 18:
                // Rewind to the beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent delete = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", trackItem.uri);
                        startService(delete);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch still report the item as handled.
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Use normal inflater for main menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh menu item only if needed, and resume its animation if one is pending
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both closing paths clear the flag so later recreation does not
                            // reopen the dialog or bypass the cache.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running loader and removes the dialog, so the next
                        // showDialog(3) creates it again; if the loader already finished, nothing
                        // is done.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only sets progressPending,
     * which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // Not ready yet: set a flag to start it when ready
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu creation does not start an animation that was
     * already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The central test: true only when a service reference exists and it plays a playlist
     * equivalent to the one shown here.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitle(String title)
    {
        // Stored even when the view is absent, so it is saved and compared later.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void stopBlinking()
    {
        // Only acts once the time view is known; forcing it visible keeps it from staying hidden
        // mid-blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean isCellularAvailable()
    {
        // Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is
        // treated as having one.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On API 23+, need to make sure user is willing to allow ringtone change.
     *
     * @param requestCode  Permission request code
     * @param trackIndex   Track index
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this app's write-settings permission;
                        // onActivityResult resumes on request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev742675.app874712"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), handler, cancelHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Back from settings
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses when external storage is not mounted, there is no playlist or item, the item is a
     * live stream, or a ringtone is requested on a device without a phone radio; otherwise starts
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Is external storage available?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast message = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
                        message.show();
                        return;
                    }
                    if (!isCellularAvailable() && soundType == 1)
                    {
                        Toast message = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        message.show();
                        return;
                    }

                    Intent i = new Intent(Audio448973.this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(i);
                }
                else
                {
                    Toast message = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    message.show();
                }
            }
            else
            {
                Toast message = Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                message.show();
            }
        }
        else
        {
            Toast message = Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
            message.show();
        }
    }

    /**
     * Valid types are 1, 2 and 4, matching the sound names; any other value throws, so request
     * code 3 must be mapped to type 4 before it reaches here.
     */
    private String getSoundTypeName(int soundType)
    {
        int resourceId;
        switch (soundType)
        {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * Reuses a single Toast so quick repeated changes replace its text instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Off uses the shuffle icon with the inactive color; on keeps the current icon but tints it
     * with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = 0;
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat icon in the inactive color; one-track shows the repeat-one icon and
     * all-tracks the repeat icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        int color = 0;
        if (button != null)
        {
            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist (reshuffling it when turned on), then to the service's
     * playlist, reshuffling that one only if its order differs from ours; the choice is stored in
     * preferences under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the corresponding running service
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) // Only re-shuffle if really needed
                {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the current shuffle mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * A named preferences file shared by all code using this name, separate from the per-activity
     * preferences used for scroll and playback state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev742675.app874712.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates the service first, then our playlist, then the indicator, and stores the mode under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Update the corresponding running service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the current repeat mode in shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins, with OFF as its default; the playlist and service are consulted only
     * when no preferences object is available. A stored name must be a RepeatMode constant, or
     * valueOf throws.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Prefer the repeat mode from shared preferences
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        // Fall back to the current playlist
        if (result == null)
        {
            result = (playlist != null) ? playlist.repeatMode :
                (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode under PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Prefer the shuffle mode from shared preferences
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        // Fall back to the current playlist
        if (result == null)
        {
            result = (playlist != null) ? playlist.shuffleMode :
                (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * False without a bound cache service or a file name; otherwise checks the path the cache
     * service gives for that file.
     */
    private boolean isFilePresent(String file)
    {
        return audioCacheService != null && file != null && file.length() > 0
            && new File(audioCacheService.getFilePath(file)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null URI new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the dialog texts for a stream. With metadata, a song title is appended after a blank
     * line, so item "Radio" and song "Tune" give "Radio", an empty line, then "Tune", and the
     * status line and listener and bitrate counts fill the stream section; artist, album and year
     * are cleared so their sections hide.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String details;
        // The comparison with TrackInfo2.empty() is by reference.
        if (info != null && info != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle() : item.title;
            details = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the loader state at once, then posts the UI steps to the handler, so they run on its
     * thread whichever thread calls: the progress dialog is removed, the texts are filled, the
     * scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio448973_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }

                View heading;
                View line;
                TextView details;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                details = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(trackInfoArtist);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                details = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(trackInfoAlbum);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                details = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(trackInfoYear);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                details = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(trackInfoShoutcast);
                        details.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                details = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (details != null)
                    {
                        details.setText(trackInfoDescription);
                        details.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the dialog is laid out, when the restored
                            // offset can take effect; it only happens when the description section
                            // is shown.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio448973.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (details != null)
                    {
                        details.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Live streams: metadata is fetched only when the URI differs from lastBadHtml;
                // otherwise the dialog opens at once with empty info.
                if (trackItem.trackType.isLiveStream())
                {
                    // Live broadcast stream: fetch the stream's metadata
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        AudioTrackItemCallback callback = new AudioTrackItemCallback(this, trackItem);
                        AudioLoader shoutcastTask = new AudioLoader(callback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                // Audio file: read its tags
                AudioTrackDetailsCallback callback = new AudioTrackDetailsCallback(this, trackItem);
                // Assets open through a file descriptor; a playlist folder is prefixed, so folder
                // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                if (trackItem.isAsset())
                {
                    AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
                    infoTask = assetInfoLoader;
                    try
                    {
                        String assetPath = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new AudioTrackRefreshTask(this, trackItem));
                        }
                    }
                    return;
                }

                // Any other track has its details read from its URI.
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }

            // Without a pending track, an error task is posted.
            if (handler != null)
            {
                handler.post(new AudioTrackErrorTask(this));
            }
        }
    }

    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background sync between the playlist's tracks and the cache service's records: it fixes pin
     * flags and states that no longer match the files, queues waiting downloads and records the
     * current playback state. It returns true when anything changed so onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio448973 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cache service is up, and a playlist is loaded.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean serialEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // We have a service running
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used for the
                    // comparison. isCurrent is then false, so every PLAYING or STREAMING record in
                    // this list is reset to STOPPED below.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Synchronize any tracks that refer to a file no longer stored
                    int count = activity.playlist.size();
                    // Checks cancellation on each pass, so onStop can end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isActive = item.isSameTrack(currentItem);

                            // Only URIs the cache service already knows have a record to correct.
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = cachingEnabled && activity.isFilePresent(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // Pinned, but the file is missing
                                        activity.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    // Not pinned
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = cachingEnabled && activity.isFilePresent(cacheItem.fileName);
                                        if (fileExists)
                                        {
                                            // File is already there - just set pin flag to true
                                            activity.audioCacheService.setFlag(url, true);
                                        }
                                        else
                                        {
                                            // File has disappeared, so make state match reality
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued remote files that are not live
                                // streams are started now.
                                if (serialEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked as playing or streaming is reset to
                                    // STOPPED unless it is the service's current track of this
                                    // list.
                                    if (!isCurrent || !isActive)
                                    {
                                        // This item is no longer playing, so set the status back to Stopped.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (isCurrent && isActive)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Set the proper playback state
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Set the proper playback state
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service: examine each file reference, but do not assume playback
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.downloaded)
                                {
                                    // Currently pinned
                                    boolean fileExists = cachingEnabled && activity.isFilePresent(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        // Pinned, but the file is missing
                                        activity.audioCacheService.setFlag(url, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    // Not pinned
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = cachingEnabled && activity.isFilePresent(cacheItem.fileName);
                                        if (fileExists)
                                        {
                                            // File is already there - just set pin flag to true
                                            activity.audioCacheService.setFlag(url, true);
                                        }
                                        else
                                        {
                                            // File has disappeared, so make state match reality
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Redraws only when the task was not cancelled and something changed.
            Boolean b = (Boolean) o;
            // If changes were made, redraw
            if (!isCancelled() && b && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
