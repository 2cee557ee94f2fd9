/*
 * Lists the tracks of one audio playlist in a RecyclerView and drives their playback through a
 * bound AudioService, sending it start-service intents and hearing back through local broadcasts.
 * The playlist is built in one of two ways. It is either built at once from resource arrays, or,
 * when expandable, loaded or expanded by Audio448980_PlaylistManager, whose broadcasts replace the
 * activity's playlist and pass it to the service. AudioServiceReceiver and the service connection
 * keep the seek bar, time texts, title and play/pause buttons in step with the service, but only
 * while the service holds this same playlist. Shuffle and repeat modes are stored in shared
 * preferences and read back on each use. Context-menu entries cover setting a sound (behind
 * permission dialogs), sharing, caching and a track-info dialog.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

import com.mivorio.dev742675.app874712.CacheItem.CacheState;
import com.mivorio.dev742675.app874712.Playlist.RepeatMode;
import com.mivorio.dev742675.app874712.Playlist.ShuffleMode;
import com.mivorio.dev742675.app874712.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of an audio playlist and controls their playback.
 */
public class Audio448980 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Name of the shared-preferences file opened by getSettingsPreferences; the shuffle and repeat
     * modes are kept there under the two keys below, as enum constant names.
     */
    static final String AUDIO_ACTIVITY_PREFERENCES = "com.mivorio.dev742675.app874712.AudioActivity";
    /**
     * Key for the shuffle mode's enum name, written by setShuffleMode and parsed with
     * ShuffleMode.valueOf in getShuffleMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode's enum name, written by setRepeatMode and parsed with
     * RepeatMode.valueOf in getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * -1 marks the value as not yet set; onCreate fills it only while it still holds -1.
     */
    int accentColor = -1;

    /**
     * Handles the audio service's local broadcasts; it is registered in onStart and removed in
     * onStop, so it is live only while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // The service may be playing another playlist, and its broadcasts would then overwrite
            // this screen's seek bar and title, so every action is dropped unless the service
            // holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                // The STATE extra carries a PlaybackState constant name; valueOf throws if it is
                // missing or unknown, so the service must always send it with this action.
                final AudioService.PlaybackState stateId = AudioService.PlaybackState.valueOf(state);
                switch (stateId) {
                    // Preparing shows the title the service already has, resets progress and the
                    // time to zero, and shows the pause button while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Any blink left over from an earlier pause is ended here, so the current
                        // time is not left hidden during loading.
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is set to null in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio448980.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        // A stop blanks the title unless it already shows the no-track text; that
                        // placeholder survives the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        // updatePlayerUi reads duration, position and title back from the service
                        // and starts the once-a-second progress polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the blink timer starts toggling the current-time text (see
                        // blinkTimer), so the frozen time flashes until the next state change
                        // stops it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // All rows are rebound after any state broadcast, including states that matched no
                // case above.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position comes in the seek bar's own units, whose maximum updatePlayerUi
                    // set from getDuration; a missing extra counts as 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no-track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // When the service is stopped and the title is not the placeholder, the new
                    // text is dropped and the title blanked, matching the Stopped case; a text
                    // that arrives after a stop leaves the title empty.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action)) {

                // An error message takes the title's place; a broadcast with no message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the one
     * shown, a failed load falls back to expanding, and an expansion error stops the refresh
     * animation. Registered in onStart, removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isPlaying must be computed before playlist is replaced, because isSameAs
                // compares against the old object. A service with no playlist counts as playing
                // this one, so it is handed the new list.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences before the swap and written onto the new
                // playlist, so the stored choice wins over whatever modes the loaded object came
                // with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the manager's result; when it is null the current
                // playlist, view and service are left untouched.
                Playlist newPlaylist = Audio448980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs before the view is rebound, so the new playlist already carries
                    // the service's current index and playback state when its rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist is handed back to the manager to be written to
                    // Audio448980_playlist.json.
                    savePlaylist();

                    // isPlaying was worked out against the old playlist; when it holds, the
                    // service is given the new list and its startIndex reset to 0.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // updatePlayerUi does not start the blink, so a service paused on this
                    // playlist has it started here after the swap.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no saved playlist could be loaded, the playlist is rebuilt by expansion,
                // whose result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED except savePlaylist, since expandPlaylist already
                // asks the manager to save after expanding.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // restore modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation is stopped even when the manager returned no playlist, so the
                // spinner cannot stay on after an empty result.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra holds a PlaylistStatus constant name; valueOf throws on an
                // unknown name, while a missing extra is skipped.
                String status = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only expansion starts the refresh animation, so only an expansion
                        // failure has any UI to undo here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings the cache service's record of each playlist track in line with
     * the files on disk and with what the audio service is playing. It returns whether any record
     * changed, so onPostExecute can rebind the rows. The activity field must be set before
     * execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio448980 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service there is nothing to compare, and
            // the task returns false.
            if (currentPlaylist != null && activity.cacheService != null) {

                // Both settings are read once per pass, so every track is judged against the same
                // values even if they change meanwhile.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound the pass also marks the current track's play state;
                // the else branch below only checks file presence.
                if (activity.audioService != null) {

                    // get current track
                    boolean isThisThePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, so isSameTrack matches no item of this list.
                    AudioItem nowPlayingItem = isThisThePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked for each track, so onStop's cancel(true) ends the
                    // loop after the track in progress.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;
                        boolean isNowPlaying = item.isSameTrack(nowPlayingItem);

                        // check to see if the item is cached and if the file still exists
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem oldItem = activity.cacheService.getItem(url);
                            // A downloaded flag is dropped when caching is off or the file is
                            // gone; deleting a cached file therefore clears its flag on the next
                            // pass.
                            if (oldItem.downloaded) {
                                if (!(cacheEnabled && activity.cachedFileExists(oldItem.fileName))) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (oldItem.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(oldItem.fileName)) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheState.NONE);
                                }
                                changed = true;
                            }

                            // check for auto-cache
                            CacheState cacheState = oldItem.state;
                            // Queued tracks start downloading only when auto-download is on, and
                            // only remote tracks that are not live streams.
                            if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!isThisThePlaylist || !isNowPlaying)) {
                                activity.cacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // update state
                        if (isThisThePlaylist && isNowPlaying) {
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A service in any other state leaves
                            // the record alone and, through the continue, does not mark a change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }

                } else {
                    // Pass without the audio service: only the file checks run, and the continue
                    // statements skip records that already agree with the disk, so changed is set
                    // only when a record is repaired.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;

                        // check to see if the item is cached and if the file still exists
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem oldItem = activity.cacheService.getItem(url);
                            if (oldItem.downloaded) {
                                if (cacheEnabled && activity.cachedFileExists(oldItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(url, false);
                            } else {
                                if (oldItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(oldItem.fileName)) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // AsyncTask is used raw here, so the result is boxed as an Object and cast back in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            final Boolean changed = (Boolean) result;
            // The list is rebound only when the pass changed something and the task was not
            // cancelled, which avoids redrawing every row after a no-op pass.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static and shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /*
    Metadata
    */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved in onSaveInstanceState and reapplied in
     * onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* texts fill dialog 2; they are set by the info loaders, saved with the
     * instance state and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; when it is non-null at restore time, onCreate treats the
     * track-info dialog as being restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch; it is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoJob;
    /**
     * Holds the text passed to AudioLoader's error callback; isDifferentFromLastHtml compares a
     * stream uri with it, and an equal value skips the fetch.
     */
    volatile String lastBadHtml;
    private static boolean defaultEnabled = true;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are present and the
     * service is idle.
     */
    private boolean startFromBeginning;
    /**
     * Set when a configuration change retains the instance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when onCreateOptionsMenu removed it or the menu is not built
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is there. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be shown; it is saved across recreation and cleared when the
     * dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown; manager broadcasts replace it, and on connection it may become the very
     * object the service holds.
     */
    private Playlist playlist;
    private CacheServiceHandle playlistListener;
    /**
     * Set to null in onStop and looked up again in updatePlayerUi and the Stopped case.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type group (1 ringtone, 2 notification, 3 alarm) awaiting a permission; -1 means none.
     * It is kept with pendingTrackIndex across the permission dialogs, the settings screen and
     * recreation.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the old one rather than queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors; these start values tint the indicators only until then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Last title passed to setTrackTitle; it is saved across recreation and compared with the
     * no-track text to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Set when the service connects and set to null in onDestroy; nearly every control checks it
     * before sending anything.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is pending; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection; while it is null, cache actions go through startService
     * intents instead.
     */
    private AudioCacheService cacheService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; it is used at most once, by refreshPlaylistView or
     * the service connection, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private void applyToolbarColors(int accentColor) {

        // -1 asks for the toolbar theme's foreground colour; if the theme attribute does not
        // resolve, activeColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // The inactive colour starts equal to the active one and is dimmed only when the toolbar
        // theme resolves; ThemeUtils derives it from activeColor.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        // Transport buttons and both time texts get the active colour; shuffle and repeat get the
        // inactive one until updateShuffleIndicator and updateRepeatIndicator recolour them for
        // their modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448980_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int statusSwatch, int accentSwatch) {

        // A status swatch of -1 keeps the controls' background; the accent swatch goes on to
        // applyToolbarColors, which treats -1 as a request for the theme colour.
        if (statusSwatch != -1) {
            toolbarColor = statusSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentSwatch);
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent class names come from the activity_000_classes string array.
        final Resources resources = getResources();
        final String[] parentClassNamesArray =
                resources.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachable only when themeHelper accepts this activity for "material".
        if (themeHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Entries carry the playlist position as item id and the action as group id, as
        // onCreateItemContextMenu builds them; an id of -1 is left to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Each first
            // needs the write-settings permission, and the group number is then used as the
            // permission request code, which setSoundWithPermission and onRequestPermissionsResult
            // map back to a RingtoneManager type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            // Sharing sends plain text; when buildNowPlayingText returns empty (no title and no
            // uri) the text falls back to listening_to with the app name.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            String s = buildNowPlayingText(i);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppStrings.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            int errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Group 6 records the item and opens progress dialog 3; onPrepareDialog then starts
            // the fetch for gettingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        i.trackType.isLiveStream();
                        gettingTrackInfoItem = i;
                        showDialog(3);
                    }
                }
                return true;
            // Download-and-play for remote tracks that are not live streams: a play intent for
            // this position is wrapped in a PendingIntent and handed to the cache service with the
            // download request.
            case 11:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isRemote() && !i.trackType.isLiveStream()) {
                        // A fresh request code keeps PendingIntent.getService from matching and
                        // reusing an earlier PendingIntent, since matching ignores extras and
                        // these flags are 0.
                        final int autoPlayRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = i.title;

                        // intent that starts playback once the download is ready
                        Intent autoPlayStreamIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.PLAY", null, this, AudioService.class);
                        // Extras name the track index, player type 0, playlist id, manager prefix
                        // and title, so the service can start this track without the activity.
                        autoPlayStreamIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", position);
                        autoPlayStreamIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayStreamIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayStreamIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448980_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayStreamIntent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own request code, starts the manager's
                        // load of Audio448980_playlist.json; it travels as an extra of the play
                        // intent.
                        Intent loadIntent = Audio448980_PlaylistManager.createLoadIntent(this, "Audio448980_playlist.json");
                        autoPlayStreamIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayStreamPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayStreamIntent, 0);
                        // A null PendingIntent ends the action with a toast before any download is
                        // requested.
                        if (autoPlayStreamPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes to it as a DOWNLOAD intent with the AUTOPLAY flag and intent.
                        if (cacheService != null) {
                            cacheService.download(i.uri, false, true, autoPlayStreamPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", i.uri);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", autoPlayStreamPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Group 12 downloads a remote track that is not a live stream for later use, with
            // AUTOPLAY false and no play intent.
            case 12:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isRemote() && !i.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(i.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", i.uri);
                            cacheIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it the entry has no
            // effect.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        cacheService.cancelDownload(i.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:

                // play this item
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the position is the current track of the playlist
                // the service holds; otherwise the entry is ignored. Auto-play is turned off
                // before the intent goes out.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:

                // for the current track go to 0, for any other track reset its progress
                if (audioService != null && playlist != null) {
                    boolean processed = false;
                    // The current track is seeked to 0 and its saved progress cleared; any other
                    // track only has its saved progress cleared, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        processed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(position), 0);
                        processed = true;
                    }
                    // Rows are rebound only when one of the two branches reset something.
                    if (processed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(i.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", i.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored; any other goes to playTrack, which reads the item
        // through the adapter.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // try to get item
        if (playlist == null) {
            return;
        }
        // Invalid positions get no entries, so the menu stays empty and is not shown.
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // A null item still gets a menu, with a generic header and no track-info entry. Entries
        // added here use groups 6, 1, 2, 3 and 4.
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // The ringtone entry needs a device with a phone radio; setAsSoundForType repeats the
        // check.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses to open the system
        // settings screen. resultCode is not read; Settings.System.canWrite is asked again, and on
        // success the pending sound request resumes with the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the permission the pending request is dropped, so a later permission
                // result cannot apply it.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play gives the shown playlist to the service and plays its current index (0 without
            // a playlist), so the service always follows the list on screen.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves tracks itself; otherwise only the
            // local current index moves, and the next play starts from there.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int errorMessageId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL marks the advance as user-driven, as opposed to the automatic move at the
                // end of a track.
                playlist.advance(TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int errorMessageId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            // SEQUENTIAL turns shuffle on; any other mode turns it off.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // do base initializers
        super.onCreate(savedInstanceState);

        // setup broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448980_activity_title);

        // configure music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own layout id instead of the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The controls come from the stub inflated just above, so they are looked up only after
        // inflation.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // create view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler and its layout manager are set up before any playlist path below calls
        // refreshPlaylistView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            // accentColor takes the value from AppStrings.getAppNameId. The share fallback passes
            // that value to AppStrings.getAppName.
            accentColor = AppStrings.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // A non-null bundle means recreation; each key read here is written under the same name in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            // restore track info dialog if needed
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending info fetch also counts as restoring the dialog, which shortens the
            // playlist age limit below.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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

            // restore playlist stuff
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // refreshAnimating comes back so onCreateOptionsMenu can restart the spinner after
            // recreation.
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        // do we need to load the playlist?
        boolean hasLocalPlaylist = Audio448980_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!hasLocalPlaylist) {

            // see if this playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448980_track_types, R.array.Audio448980_track_files);

            // Non-expandable playlists are built at once from the four resource arrays with the
            // stored modes, and shown immediately.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio448980/playlist_874712_742675_448980";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio448980_track_files, R.array.Audio448980_track_titles, R.array.Audio448980_track_descriptions, R.array.Audio448980_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            } else {
                // Expandable playlists are loaded from the manager's saved copy, and the refresh
                // action is offered.
                needRefresh = true;

                // reload if older than 24 hours
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // The age limit falls from one day to 0 when the track-info dialog is showing or
                // being restored.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
        } else {

            // Only on first creation are expandability and needRefresh worked out again; after
            // recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448980_track_types, R.array.Audio448980_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion still running keeps the refresh spinner going across recreation.
            if (Audio448980_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        // Managed dialogs: onCreateDialog runs once per id until removeDialog discards it, while
        // onPrepareDialog runs on every showDialog.
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder adb =
                        new AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closing the dialog either way clears showingTrackInfo,
                                        // so it is not brought back after recreation.
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                d = adb.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch with interruption and
                        // discards the dialog, so the next request creates a fresh one.
                        if (trackInfoJob != null) {
                            trackInfoJob.cancel(true);
                            trackInfoJob = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = pd;
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its own icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // always show share as an action
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh holds; a spinner asked for before the menu
        // existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // The info fetch is cancelled so its callbacks do not show dialogs on a destroyed
        // activity.
        if (trackInfoJob != null) {
            trackInfoJob.cancel(true);
            trackInfoJob = null;
        }
        gettingTrackInfoItem = null;

        // The service reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        ShuffleMode mode = null;
        // Items that leave processed false go on to the superclass. Shuffle entries are applied
        // and still go on; repeat entries go on only when there is no playlist.
        boolean processed = true;
        if (id == R.id.share) {
            String whatIAmListeningTo = "";
            // Share text prefers the service's now-playing text plus the track's shareable uri,
            // then the shown playlist's current item, then the app name.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    whatIAmListeningTo = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem i = audioService.getCurrentItem();
                if (i != null && i.isShareableLink()) {
                    if (whatIAmListeningTo.length() > 0) {
                        whatIAmListeningTo += " ";
                    }
                    whatIAmListeningTo += i.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                whatIAmListeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (whatIAmListeningTo.length() == 0) {
                whatIAmListeningTo = getString(R.string.listening_to, AppStrings.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, whatIAmListeningTo);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            // The list position is saved first, so refreshPlaylistView can scroll back once the
            // expanded playlist replaces the current one.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            // This entry only shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            mode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            processed = false;
        } else if (id == R.id.shuffle_mode_on) {
            mode = ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            processed = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            processed = false;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {

        // savePlaylistState stores the first fully visible row plus the playlist's state and index
        // each time the activity leaves the foreground.
        super.onPause();

        // we are being paused, save list position
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo holds; otherwise the dialog keeps what
            // it showed last.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String trackTitle = trackInfoTitle;
                    // An empty or missing title shows the no-title text instead.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(trackTitle);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a rule and a text; all three are shown with
                // the value or hidden together when it is empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new
                        // description; a scroll before that would be limited by the old content
                        // height.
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the item recorded in gettingTrackInfoItem.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams fetch status through AudioLoader, unless the uri equals
                // lastBadHtml, in which case the dialog shows only the item's own title and
                // description.
                if (audioItem.trackType.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        AudioLoader streamTask = new AudioLoader(new AudioLoader.AudioLoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String badHtml, int errorCode) {
                                // Only error codes -3 and -1 keep the bad HTML; any other error is ignored.
                                if (errorCode == AudioLoader.ERROR_BAD_STATUS || errorCode == AudioLoader.ERROR_NO_STATUS_PAGE) {
                                    // The text is kept so isDifferentFromLastHtml can compare
                                    // later requests with it.
                                    lastBadHtml = badHtml;
                                }
                            }
                        });
                        trackInfoJob = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    // Non-stream tracks share one listener; assets are read by AssetInfoLoader
                    // from a file descriptor, and other tracks by StreamTrackInfoTask from the
                    // uri.
                    TrackInfoListener audioInfoLoader = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoJob = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                            // The title falls back to the item's own title; with null info,
                            // artist, album and year are empty, and the description always comes
                            // from the playlist item.
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(audioInfoLoader);
                        trackInfoJob = assetLoader;
                        try {
                            String asset = audioItem.uri;
                            // The asset path is prefixed with the playlist folder when set; folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed, which sends the catch block's fallback dialog.
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoJob = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // The dialog swap is posted so it runs after this onPrepareDialog
                                // call has returned.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(audioInfoLoader);
                        trackInfoJob = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next pass of the
                // main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the shuffle and repeat sub-items that match the stored modes each time the menu
        // opens; an unlisted repeat mode checks the off entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                final ShuffleMode mode = getShuffleMode();
                MenuItem subMenu = shuffleSubMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenu != null) {
                    subMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final RepeatMode mode = getRepeatMode();
                MenuItem subMenu = null;
                switch (mode) {
                    case ONE_TRACK:
                        subMenu = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenu = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenu = repeatSubMenu.findItem(R.id.repeat_mode_off);
                }
                if (subMenu != null) {
                    subMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound groups that setSoundWithPermission used as request codes; a
        // grant applies the sound to pendingTrackIndex at once.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including for codes this switch
        // passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED reloads
        // with a one-day limit, any other status does nothing.
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio448980_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match the names read in onCreate; a null track-info item is simply not
        // written.
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingRequestCode);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart() {

        // do basic onStart processing
        super.onStart();

        // The player type is read again at each start; the rest of onStart binds to the service
        // and registers three receivers, each only if not already registered. It ends with
        // updatePlayerUi, which uses whatever audioService holds, and the connection callback
        // repeats that once binding completes.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService, so a second onStart cannot bind twice
            // while the first bind is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev742675.app874712.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register for audio service updates
        if (audioServiceReceiver == null) {
            // Audio service broadcasts this activity listens to, handled by AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // register for ringtone service updates
        if (ringtoneReceiver == null) {
            // Ringtone service results, routed to SetRingtoneReceiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // register for playlist service updates
        if (playlistReceiver == null) {
            // Playlist manager results, routed to PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // update player
        updatePlayerUi();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // save playlist if needed
        if (playlistExpandable && !Audio448980_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop, but not while the manager reports a save or
            // expansion in progress.
            savePlaylist();
        }

        // cancel cache sync if in progress
        if (cacheSyncTask != null) {
            // The cache pass is cancelled so it does not touch the views after the activity stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind from audio service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending; both flags are cleared so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister from audio service updates
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister from ringtone service updates
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister from playlist updates
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; setTrackTitle and updatePlayerUi look them up again when
        // needed.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = true;
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private boolean cachedFileExists(String fileName) {
        // False for a null or empty name or no bound cache service; otherwise the file at the
        // service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {

        // The pending pair is stored first, so the permission result, the rationale dialog and
        // recreation can all resume or clear it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // See if we have permission
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        // Writing the sound also needs WRITE_EXTERNAL_STORAGE; without it the request stops here
        // and resumes from a permission callback.
        if (!hasPermission) {

            // See if we need to show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the request goes out only after the user
                // presses OK, using pendingRequestCode as its request code.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio448980.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
                return;
            }
            // The sound group is used as the request code, so onRequestPermissionsResult can tell
            // which type to apply.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission in hand, groups 1, 2 and 3 map to the ringtone, notification and alarm
        // types; any other value does nothing.
        switch (requestCode) {
            case 1:
                setAsSoundForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSoundForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSoundForType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // The pair is stored so onActivityResult can resume once the settings screen returns with
        // request code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this package's write-settings screen; OK leaves the pending pair
                        // in place, while Cancel or dismissing clears it.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.mivorio.dev742675.app874712"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons; its which argument, BUTTON_POSITIVE or
        // BUTTON_NEGATIVE, tells them apart.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, positiveListener).
                setNegativeButton(android.R.string.cancel, positiveListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void startRefreshAnimation() {

        boolean success = true;
        // When the refresh item is not available yet, refreshAnimating stays true so
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            success = false;
        }
        refreshAnimating = !success;
    }

    private void stopRefreshAnimation() {

        // Collapses the action view if the item exists and always clears the pending flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that isSameAs this one; whether anything is
        // actually playing is not checked.
        boolean isPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isPlaying;
    }

    private SharedPreferences getSettingsPreferences() {
        // Private to the app; holds the shuffle and repeat keys.
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, and it is stored as 0; refreshPlaylistView scrolls
        // back to this row.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The playlist's playback state name and current index go into the activity's
                    // own preferences beside the list position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // adopts the service's playlist position and state into the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // The service's list is compared with the old playlist, not the new one. When they
                // match, only the playback state is copied. When they differ, the service's list
                // must be the same playlist as the new one, or the method returns without handing
                // it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is the service's current item;
                    // otherwise the current item is looked up in the new list by item, then by
                    // uri. An item that moved from index 3 to 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; it then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle on keeps the current icon and uses the active colour; any other mode resets
            // the icon and uses the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon, told
            // apart by inactive versus active colour.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {

        // update player
        if (playlist != null) {
            // The shown playlist is reshuffled each time shuffle is turned on; turning it off only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update service
        Playlist currentPlaylist = null;
        // The service's playlist is reshuffled only when its order differs from the local one;
        // when the service holds the same object just shuffled above, it is not shuffled a second
        // time.
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    isSamePlaylist = currentPlaylist.hasSameOrder(playlist);
                }
                if (!isSamePlaylist) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save preferences
        SharedPreferences settings = getSettingsPreferences();
        // The mode is saved under PLAYLIST_MODE, so getShuffleMode returns it on the next read.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {

        // update service
        if (audioService != null) {
            // The service is told first, then the local playlist, the icon and the stored
            // preference.
            audioService.setRepeatMode(repeatMode);
        }

        // update player
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save preferences
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // show pause button while playing, play button otherwise
        boolean streamIsPlaying = (isPlaying && isPlayingThisPlaylist());
        // The pause button shows only while playing this playlist; otherwise the play button
        // shows, so exactly one of them is visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (streamIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (streamIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            // valueOf never returns null and throws on an unknown stored name, so the playlist and
            // service fallbacks below run only if the preferences object is null. A missing key
            // yields OFF.
            mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null) {

            // check playlist
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            // Same as getRepeatMode: a missing key yields SEQUENTIAL, and the fallbacks run only
            // if the preferences object is null.
            mode = ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the title survives until
        // the view exists.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        // Looked up once and cached, like the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.action.SAVE", null, this, Audio448980_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448980_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // so the SAVE action finds it there.
        Audio448980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448980_PlaylistManager.class);

        // A template playlist with the stored modes and owner class is handed over statically; the
        // resource ids of the track arrays go in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio448980/playlist_874712_742675_448980";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio448980_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448980_track_files);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448980_track_titles);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448980_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448980_track_types);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448980_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
        // save again.
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAge) {

        Intent serviceIntent = new Intent("com.mivorio.dev742675.app874712.Audio448980.PlaylistManager.action.LOAD", null, this, Audio448980_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448980_playlist.json");
        // maxAge is passed through unchanged; the result comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void refreshPlaylistView() {

        // setup adapter if needed
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into it, so listeners and the
        // row layout stay the same.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448980);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to last position if found
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row that savePlaylistState stored, or to 0 when none was stored.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // start a requested track if the service is idle
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; either way the request is used once, so a busy service simply drops it.
            if (autoPlayTrack >= 0) {
                boolean isThisThePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisThePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a start-from-beginning request nothing is started and the flag is left
                // as it is.
                if (!startFromBeginning) {
                    return;
                }
                boolean isThisThePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisThePlaylist)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The local index moves even when nothing can be played, so the row selection follows
            // the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so the recycler and its adapter must exist; a null
        // item or no service starts nothing.
        AudioItem item = adapter != null ? (AudioItem) (adapter.getItem(trackIndex)) : null;
        if (item != null && audioService != null) {

            // The service is given this playlist before the play intent, so the index in the
            // intent refers to the list shown.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // set extras
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);

            // The title view is looked up again on the next setTrackTitle.
            titleView = null;

            // see if we are bound to audio service
            if (!serviceBound) {
                // If not bound yet, it binds with the same intent, and the UI is updated from the
                // connection callback instead.
                serviceBinding = true;
                bindService(playTrackIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void updatePlayerUi() {

        // Looked up again on every call, since onStop sets it to null.
        seekBar = (SeekBar) Audio448980.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean noService = (audioService == null);
            // A service playing another playlist is shown as idle here: zeroed times, no-track
            // title and a disabled seek bar.
            final boolean isStopped = (!noService && !isPlayingThisPlaylist());
            if (noService || isStopped) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean isActive = audioService.hasTrack();
                if (isActive) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is cached, none is recorded, or it
                    // shows the placeholder, so an error text or a broadcast title is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; progressRunnable posts itself again
                        // each second until playback stops.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set new listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek, and only when the service holds this playlist; the
                        // time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            boolean processSeek = isPlayingThisPlaylist();
                            if (processSeek) {
                                audioService.seekTo(progress);
                            }

                            // make sure to update UI if user
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // A service on this playlist decides the buttons from its own isPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The service object is read from the binder's serviceRef, so the binder must be a
            // ServiceBinder.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // make sure the UI is updated correctly
            updatePlayerUi();

            // if paused, make sure the time blinks
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist gets its blink started, since
                // updatePlayerUi does not start it.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // check current playlist
            if (playlist != null && audioService != null) {

                // see if we should use updated playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by the local one (else branch).
                // A non-empty one that isSameAs the local list is adopted, so both sides share one
                // object; any other non-empty list is left alone.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {

                    // see if playlists changed
                    if (playlist.isSameAs(servicePlaylist)) {

                        // use service playlist and reset track
                        playlist = servicePlaylist;
                        // startIndex and auto-play are reset whenever the playlists are joined, so
                        // the service does not start on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // keep local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play or start-from-beginning request is served once the service
                // is known.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is switched first, then the file named Audio448980_cache.dat is
            // merged in and deleted; the service is not bound anywhere in this class.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio448980_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistListener = null;
        }
    };

    // stops blinking and leaves the current time visible
    private void startBlink() {
        // Has effect only once currentTimeView has been looked up; the time is then left visible.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick shows or hides the current time and flips blinkVisible; the tick rate is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself when the service stops playing, or when onStop has set seekBar
            // to null.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds the title with artist, album and year in parentheses, then a shareable uri. For
     * example, title Song, artist A and year 1999 give Song (A, 1999). Without a title, the uri
     * alone is used. A non-empty result passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem i) {
        String text = "";
        if (i != null) {
            String title = i.title;
            // With a title, the extra fields are joined by commas in parentheses; title Song and
            // album B alone give "Song (B)".
            if (title != null && title.length() > 0) {

                // add artist, album and year if there
                String artist = i.artist;
                String album = i.album;
                String year = i.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // A shareable uri follows the title after a space.
                if (i.isShareableLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += i.uri;
                }
            } else {
                // Without a title the uri is used alone; with neither the result stays empty.
                String url = i.uri;
                if (url != null && url.length() > 0) {
                    text = i.uri;
                }
            }
        }
        // Only a non-empty text is wrapped by listening_to; callers test for empty to choose their
        // own fallback.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the one Toast is reused so quick toggles replace its
        // text instead of queueing.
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

    private boolean isDifferentFromLastHtml(String url) {
        boolean changed = false;
        // True only for a non-null url unequal to lastBadHtml; a null url gives false, and dialog
        // 3 then shows info with TrackInfo2.empty().
        if (url != null && !url.equals(lastBadHtml)) {
            changed = true;
        }
        return changed;
    }

    private void showTrackInfo(AudioItem i, TrackInfo2 trackInfo) {
        // The job fields are cleared at once, and the dialog swap is posted to the handler, so it
        // runs on the main thread whichever thread calls in.
        trackInfoJob = null;
        gettingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        final AudioItem item = i;
        final TrackInfo2 info = trackInfo;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String cd = System.getProperty("line.separator");
                // With stream info, the song title goes under the station title after a blank
                // line, and the Shoutcast section lists status, listeners, peak, maximum and
                // bitrate, one per line.
                if (info != null && info != TrackInfo2.empty()) {
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + cd + cd + info.getSongTitle() : item.title;
                    // A status of 0 reads as offline; any other value reads as online.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cd +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cd +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + cd +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + cd +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // The result of this comparison is discarded.
                isDifferentFromLastHtml(item.uri);
            }
        });
    }

    private void setAsSoundForType(int trackIndex, int ringtoneType) {

        // Checked in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones; the first failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem i = null;
        if (playlist.isValidIndex(trackIndex)) {
            i = playlist.getItem(trackIndex);
        }
        if (i == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (i.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type,
        // and reports back through its local broadcasts.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", i);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    private String getSoundTypeName(int ringtoneType) {
        int name = 0;
        // Only the three RingtoneManager types used by this class are mapped; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(name);
    }
}
