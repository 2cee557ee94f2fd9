/*
 * Shows a track list with play, pause, stop, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while Audio448986_PlaylistManager loads, expands
 * and saves the playlist in the background and reports back through local broadcasts. onCreate
 * either builds the list at once from resource arrays or asks the manager to load a saved copy;
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them. The activity's playlist field and the service's playlist are kept in step:
 * most controls act through the service only when both are the same list, and otherwise move the
 * local list alone. Per-track context menu actions set ringtones after permission checks, share
 * text, fetch track info behind a progress dialog, and manage cached downloads through
 * AudioCacheService, either through a bound reference or by starting it with an intent.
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

public class Audio448986 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * The track list view. Its adapter is a PlaylistAdapter created in refreshPlaylistView, and it
     * is redrawn whenever playback, cache or playlist state changes.
     */
    protected RecyclerView trackList ;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. After onServiceConnected or a manager broadcast it can be the
     * very object the service holds, so changing its current index or modes can affect playback
     * directly.
     */
    private Playlist playlist;
    /**
     * A ringtone request held across permission dialogs: the type is 1, 2 or 3 (ringtone,
     * notification, alarm) and the index is the track. -1 in either means nothing is pending. Both
     * are saved in onSaveInstanceState, so the trip through the write-settings screen survives
     * recreation of the activity.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tint for enabled controls and for the shuffle and repeat indicators when they are on.
     * inactiveColor is the tint for indicators that are off. applyToolbarColors recomputes both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Set true when the activity hands over a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation of the default display, recorded once in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * True when the resource arrays name tracks that need expanding. In that case the list comes
     * from the manager's saved json file rather than straight from resources, it is saved again in
     * onStop, and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * A single Toast that showToast reuses, so a new message replaces the shown text.
     */
    private Toast toast = null;
    /**
     * Filled once in onCreate from AppStrings.getAppNameId and passed to AppStrings.getAppName
     * when fallback share text is built. -1 means it has not been filled yet.
     */
    int defaultColor = -1;
    /**
     * Content view of the track info dialog (id 2). onCreateDialog sets it, onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills these fields, and they are saved and
     * restored across recreation, so the dialog shows the same text afterwards. trackInfoScrollY
     * carries the scroll offset of the description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is open. Both of its closing paths clear it, and onCreate uses it to
     * decide whether a reload may use the 24-hour cache window.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched and the task fetching it while progress dialog 3 is
     * up. pendingItem is saved, so the fetch can restart after recreation. showTrackInfo,
     * cancelling the dialog, the asset error path and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A uri checked by isDifferentFromLastHtml. A live stream whose uri equals it gets empty info
     * without a fetch. It is restored from the bundle, and because it is volatile a write from
     * another thread becomes visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The service instance taken from the binder in onServiceConnected. serviceBound marks a live
     * connection. bindRequested marks a bindService call that onStop still has to undo, even
     * before the connection arrives.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The toolbar refresh item. It exists only when needRefreshAction keeps it in the menu, and
     * startRefreshAnimation expands its action view.
     */
    private MenuItem refreshItem;
    /**
     * Flags that gate each context menu entry and the share action. They are all true here, so
     * every entry is offered, except that the ringtone entry is offered only on phones.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    /**
     * Flipped on every blinkTask tick to flash the current time while paused.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background reconciliation of cache entries. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A no-argument Handler is tied to the looper of the constructing thread, which is the main
     * thread for an activity. Task callbacks post dialog work through it so that work runs on the
     * main thread.
     */
    private final Handler handler = new Handler() ;
    private TextView titleView;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used up once both
     * the playlist and the service are available, in refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track plays once the list and service are ready. onCreate resets it to
     * false.
     */
    private boolean playFirstOnConnect;
    /**
     * The last text given to the title view. It is saved across recreation and compared with
     * no_track to decide whether a state change should replace or blank the title.
     */
    private String statusText;
    /**
     * refreshSpinning records that a refresh animation was requested before the menu item existed,
     * so onCreateOptionsMenu starts it later. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * The cache service reference set by cacheServiceConnection. While it is null, cache actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheServiceHandle metadataTask;
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onItemClick(int index) {
        // A negative index does not come from a real row, so it is ignored. Otherwise the tapped
        // row becomes the current track and starts playing.
        if (index < 0)
            return;

        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id selects the action in onContextItemSelected: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 info. Its item id carries the row index. A row outside
        // the playlist gets no entries at all. A row whose item is null still gets the sound and
        // share entries, under a generic header.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony. isPhoneDevice also counts a device with no
            // TelephonyManager as a phone.
            if (ringtoneMenuEnabled && isPhoneDevice())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448986_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system write-settings screen. Only canWriteSettings is
        // checked, not resultCode. If writing is now allowed and a request is pending, that
        // request goes on to the storage permission step. If writing is still denied, the pending
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    requestStoragePermissionAndSetRingtone(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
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
        if (v != null) {
            final int viewId = v.getId();

            // Play gives the service this screen's list with startIndex reset, then starts it with
            // a play intent for the list's current track, or track 0 without a list. Using
            // startService keeps the service running as a started service, not only a bound one.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playAudioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", trackIndex);
                    playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                    startService(playAudioIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause and stop need the bound service to know the action strings. Without it the
                // tap does nothing.
                if (audioService != null) {
                    Intent pauseAudioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseAudioIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it is playing this same list.
                // Otherwise they only move the local current index and redraw the rows. With no
                // playlist they show an error.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousAudioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousAudioIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextAudioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextAudioIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. setShuffleMode persists the choice and
                // shows the toast.
                Playlist.ShuffleMode currentMode = getShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (currentMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        MenuItem menuItem = item;
        // The item id carries the track index and the group id chooses the action, as set up in
        // onCreateItemContextMenu. Track index 0 is valid, so only -1 is passed to super.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Groups 1–3 equal REQUEST_CODE_RINGTONE, _NOTIFICATION_SOUND and _ALARM_SOUND, which are
        // also the codes that requestStoragePermissionAndSetRingtone switches on. On API 23 and
        // later without WRITE_SETTINGS, the user is first sent to the system settings screen, and
        // the request resumes in onActivityResult.
        int itemGroup = item.getGroupId();
        switch (itemGroup)
        {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSetRingtone(1, trackIndex);
                    else
                        requestWriteSettingsPermissionAndSetRingtone(1, trackIndex);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSetRingtone(2, trackIndex);
                    else
                        requestWriteSettingsPermissionAndSetRingtone(2, trackIndex);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSetRingtone(3, trackIndex);
                    else
                        requestWriteSettingsPermissionAndSetRingtone(3, trackIndex);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // buildTrackText returns "" when the item has neither a title nor a
                            // uri. The share text then falls back to listening_to with the app
                            // name.
                            String text = buildTrackText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppStrings.getAppName(this, defaultColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // Only the item is stored and progress dialog 3 opened. onPrepareDialog
                        // starts the fetch, so preparing the dialog again starts it again.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download-then-play applies only to remote tracks that are not live streams.
                    // A play intent for this track is wrapped in a PendingIntent that the cache
                    // service can fire when the file is ready. The play intent also carries the
                    // playlist id, the manager's action prefix, the title when there is one, and a
                    // second PendingIntent that loads the saved playlist file.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist playlistRef = playlist;
                        String title = audioItem.title;
                        Intent playAudioIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.PLAY", null, this, AudioService.class);
                        playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", trackIndex);
                        playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);

                        if (playlistRef != null)
                            playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID", playlistRef.id);
                        playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX", Audio448986_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", title);
                        Intent playlistIntent = Audio448986_PlaylistManager.createLoadIntent(this, "Audio448986_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an equal intent under the same request code would return the
                        // existing PendingIntent and keep its old extras.
                        playAudioIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playAudioIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // With a bound cache service the download is requested directly. Otherwise
                        // the same request goes as a DOWNLOAD intent with AUTOPLAY true and the
                        // play PendingIntent attached.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        else {
                            Intent intent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only: the same remote, non-live check, with AUTOPLAY false and no
                    // play intent.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service. Unlike download and delete,
                // it has no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both simply play the row.
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and restart apply only when this row is the current track of the
                    // playlist the service is playing. startIndex and auto-play are
                    // reset so a later play starts from the beginning.
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    // Same check as group 16, but this sends stop instead of pause.
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Restart: on the current track of the list being played, playback seeks to 0 and
                // the stored progress is reset when the cache service is bound. On any other row,
                // only the stored progress is reset, and that needs the cache service. The rows
                // are redrawn only when one of these paths ran.
                if ((audioService != null) && (playlist != null)) {
                    boolean handled = false;
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);

                        handled = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Deletes the cached file for the row, either through the bound service or
                    // with a DELETE intent.
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                // Groups with no case here, and item id -1, go to the base class.
                return super.onContextItemSelected(item);
        }

        // Any group matched by a case counts as handled, even when its action was skipped because
        // of a disabled flag, a missing item or no service.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The single LocalBroadcastManager used to register and unregister all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448986_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. Setting the inflated id to -1,
        // View.NO_ID, leaves the inflated root with the id its own layout gives it. If inflation
        // returns nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often. The other controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // R.id.recycler must be present: trackList is used without a null check here, in playTrack
        // and in the receivers. The list has a fixed size, so adapter changes do not resize the
        // view.
        trackList = (RecyclerView) findViewById(R.id.recycler) ;
        trackList.setHasFixedSize(true) ;
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Filled only once, because the field starts at -1.
        if (defaultColor == -1)
            defaultColor = AppStrings.getAppNameId(this);

        boolean gettingTrackInfo = false;

        // A restored pendingItem means an info fetch was running. The 24-hour cache window below
        // is then skipped, and dialog 3 restarts the fetch when it is prepared.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text at once, before the service reconnects and refreshes
            // it.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track to play automatically once the service connects, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is not already loading or expanding, the list is built now. An expandable
        // list is loaded from the saved file, accepted if it is at most 24 hours old
        // (1000·60·60·24 = 86,400,000 ms), with max age 0 passed instead while a track info dialog
        // or fetch is being restored. A non-expandable list is built here from the four resource
        // arrays.
        if (!Audio448986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448986_track_types, R.array.Audio448986_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The storage key and owner class name identify this list, so it can be found
                // again and compared with the service's list.
                playlistExpander.storageKey = "Audio448986/playlist_874712_742675_448986";
                Playlist.PlaylistExpander expanderWithTracks = playlistExpander.withResources(this, R.array.Audio448986_track_files,
                        R.array.Audio448986_track_titles,
                        R.array.Audio448986_track_descriptions,
                        R.array.Audio448986_track_types);
                expanderWithTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, not from defaults, so
                // they survive restarts.
                expanderWithTracks.shuffleMode = getShuffleMode();
                expanderWithTracks.repeatMode = getRepeatMode();
                expanderWithTracks.ownerClassName = getClass().getName();
                playlist = expanderWithTracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is still working for an earlier instance, so nothing new is started, and
            // its broadcast will deliver the list. On a fresh start the expandable flags are
            // computed here, because no saved state supplied them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio448986_track_types,
                        R.array.Audio448986_track_files);
            }
            // Shows the refresh animation for an expansion already in progress. Without the menu
            // item yet, it is only recorded in refreshSpinning.
            if (Audio448986_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info. Its view is kept in trackInfoView, so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll offset. Both OK and cancel clear
        // showingTrackInfo, so the dialog is not reopened after recreation.
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: {
                // Dialog 3 is the indeterminate progress shown while info loads. Cancelling it
                // cancels the task and removes the dialog, so the next request creates and
                // prepares a fresh one, which starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon. Otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable lists. If an animation was requested before
        // the menu was built, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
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
        // Stops any running fetch and the blink timer, and drops the service reference so no late
        // callback uses it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTask != null)
            blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(Audio448986.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, then asks the manager to expand the list again.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share prefers the service's now-playing text, dropping it when empty or equal to
                // no_track, and appends the uri of a shareable link. For example, now-playing
                // "Song" on a shareable item gives listening_to("Song") followed by a space and
                // the uri. Without a service track, the text is built from the local current item,
                // and an empty result falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (text == null || text.length() == 0 || text.equals(getString(R.string.no_track)))
                        text = "";
                    else
                        text = getString(R.string.listening_to, text);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareableLink()) {
                            if (text.length() > 0)
                                text += " ";
                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, defaultColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            // These two cases leave handled false, so the item also reaches
            // super.onOptionsItemSelected, whose result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices are handled only when a playlist exists. Without one they fall
            // through to the base class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopAudioIntent);
                }
                handled = true;
                break;
        }

        // Handled items return true. Everything else returns the base class's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
            return true;

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, track state and current index for the next
        // refreshPlaylistView.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while showingTrackInfo. Each optional field shows its
                // heading, divider line and text together, or hides all three when the value is
                // null or empty. A missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                        title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. trackInfoScrollY is the saved offset, or 0 for freshly fetched
                            // info.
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
                    }
                    else {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                // Preparing dialog 3 starts the fetch for pendingItem. A live stream goes through
                // AudioLoader unless its uri equals lastBadHtml, in which case empty info is shown
                // at once. Assets go through AssetInfoLoader, and other items through
                // StreamTrackInfoTask. Each task is stored in pendingTask so cancelling the dialog
                // can stop it.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.trackType.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            AudioTrackInfoListener bodyDataListener = new AudioTrackInfoListener(this, item);

                            AudioLoader task = new AudioLoader(bodyDataListener);
                            pendingTask = task;

                            String address = item.uri;
                            task.execute(new String[]{address});
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else {
                        pendingItem = item;
                        AssetTrackInfoListener bodyDataListener = new AssetTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader t = new AssetInfoLoader(bodyDataListener);
                            pendingTask = t;
                            try {
                                String address = item.uri;
                                // Asset paths are relative to the playlist folder when it is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                String playlistFolder = (playlist != null) ? playlist.folder : null;

                                if ((playlistFolder != null) && !"".equals(playlistFolder))
                                    address = playlistFolder + "/" + address;
                                t.execute(new AssetFileDescriptor[]{getAssets().openFd(address)});
                            }
                            catch (IOException e) {
                                // The asset could not be opened. The pending fetch is cleared, and
                                // the failure is reported through a runnable posted to the
                                // handler, not from inside dialog preparation.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                        else {
                            StreamTrackInfoTask t = new StreamTrackInfoTask(bodyDataListener);
                            pendingTask = t;
                            t.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // The dialog was prepared with no pending item, for example after the fetch
                    // was cleared. A posted runnable reports that there is no track.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the OFF item, so OFF and any other mode check "off".
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;

        // Request codes 1–3 match the pending request types. A grant sets the sound for the stored
        // pendingTrackIndex, and a denial does nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            }

            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            }

            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every permission result, whichever request code it
        // had.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped, an expandable list is refreshed according to the manager's
        // status: EXPANDED expands again, and SAVED reloads with a 24-hour max age. Any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio448986_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(60 * 60 * 24 * 1000);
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
        // Marks that this instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when set. A missing key restores as null, which means no
        // fetch is running.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. The START intent both creates the service, through
        // BIND_AUTO_CREATE, and identifies the binding. bindRequested prevents a second bind
        // before onServiceConnected arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev742675.app874712.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field. This keeps exactly one registration between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates the controls at once from whatever state exists. With no service yet, the seek
        // bar is disabled and the title shows no_track.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list for the next load, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio448986_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or still pending binding is unbound. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next refresh look them up again, and a null
        // titleView lets refreshPlaybackUi replace the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch colour. Then only the text colours are reapplied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isDifferentFromLastHtml(String address) {
        boolean isOk;
        // A null address is never treated as different, so such a live item shows empty info
        // instead of fetching.
        isOk = ((address != null) && !address.equals(lastBadHtml));

        return isOk;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending fetch is cleared at once, and the dialog work is posted through handler so
        // it runs on the main thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String items = "";
                    // Null or empty info keeps only the item title. Otherwise the song title
                    // follows the item title after two line separators, and the status block lists
                    // online state, current and unique listeners, peak and max listeners, and
                    // bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        items = item.title;
                        if (info.getSongTitle().length() > 0)
                            items += newLine + newLine + info.getSongTitle();
                        trackInfoTitle = items;
                        // A status of 0 means offline, and any other value means online.
                        items = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else
                        trackInfoTitle = item.title;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this kind of info.
                    trackInfoShoutcast = items;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean isCacheFilePresent(String filename) {
        // Needs a bound cache service and a non-empty name. The name is resolved to a path by the
        // service, and the file's existence is checked on disk.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    private void applyToolbarColors(int bodyTextColor) {
        // -1 means the text colour comes from the toolbar theme's foreground. If the theme
        // attribute is missing, activeColor keeps its previous value.
        if (bodyTextColor == -1) {
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                Context toolbarTheme = ThemeUtils.createThemedContext(this, style);
                bodyTextColor = ThemeUtils.getForegroundColor(toolbarTheme);
                activeColor = bodyTextColor;
            }
        }
        else
            activeColor = bodyTextColor;

        // The inactive tint is derived from the active one through the toolbar theme. Without that
        // theme both tints are the same.
        inactiveColor = activeColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            Context toolbarTheme = ThemeUtils.createThemedContext(this, style);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarTheme, activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch to active when a mode is on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts. For example, "Song" with
     * album "A" and artist "B" gives "Song (A, B)". URL items get the uri appended after a space.
     * A track with no title uses its uri alone. A non-empty result is wrapped in the listening_to
     * text.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;
                String albumTitle = item.album;
                String artistName = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Parts joined with ", " inside the parentheses. For example, empty album, artist
                // "B" and year "1999" give "Song (B, 1999)", and year only gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist)
                            text += ", " + artistName;
                        if (hasYear)
                            text += ", " + trackYear;
                    }
                    else if (hasArtist) {
                        text += artistName;
                        if (hasYear)
                            text += ", " + trackYear;
                    }
                    else {
                        if (hasYear)
                            text += trackYear;
                    }
                    text += ")";
                }

                // A shareable link's uri follows after one space.
                if (item.isShareableLink())
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // An empty result stays "", so callers can detect it and fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void requestStoragePermissionAndSetRingtone(int requestCode, int trackIndex) {
        // The type and track are stored first, because the permission result arrives later in
        // onRequestPermissionsResult and needs them.
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is checked first. If it is missing, the system prompt is shown,
        // preceded by a confirm dialog when a rationale is due. If it is already granted, the
        // sound is set at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestType serves as the request
                                        // code, so the result case matches the chosen sound type.
                                        ActivityCompat.requestPermissions(Audio448986.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        // The negative button lands here too, because
                                        // showConfirmDialog uses one listener for both buttons.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // The types map directly to RingtoneManager types. The pending request is cleared
            // afterwards, because no permission callback will follow.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermissionAndSetRingtone(final int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        // OK opens the system write-settings screen. Cancel or dismissing the dialog drops the
        // pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings screen on this app's own
                                // toggle. The result comes back to onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.mivorio.dev742675.app874712"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void refreshPlaylistView() {
        if (trackList == null)
            return;

        PlaylistAdapter adapter;
        // The first call creates the adapter, with this activity as both click and context menu
        // listener. Later calls only swap in the current list.
        if (trackList.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio448986);
            trackList.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the first fully visible row saved by savePlaybackState, or 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Autoplay runs only when the service is stopped, or paused on a different list, so it
        // never interrupts this list. Both autoplay flags are cleared whether or not a track was
        // started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    playTrack(0);
                playFirstOnConnect = false;
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The local current index moves first. If the adapter has no item for the index, or no
        // service is bound, nothing else happens.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            // The service takes this list with startIndex 0 and auto-play off, then gets a play
            // intent for the exact track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // A null titleView makes refreshPlaybackUi replace the title with the new now-playing
            // text.
            titleView = null;

            // Binding with the same play intent, when not yet bound, makes onServiceConnected
            // refresh the controls. When already bound, they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private static String buildEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event" ;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeLabel = null;

        // Only the three RingtoneManager types used by setRingtone are named. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, so callers tell them apart by the which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is playing this screen's list. Every other
        // case shows play, and the two buttons are never visible together.
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The local list is reshuffled whenever shuffle is turned on. Turning it off only changes
        // the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list's, so a list already shuffled is not shuffled twice.
                boolean servicePlaylistSameAsUiPlaylist = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!servicePlaylistSameAsUiPlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name under PLAYLIST_MODE, where getShuffleMode reads it back.
        // commit writes synchronously.
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The mode is given to the service and to the local list, redrawn, and stored under
        // REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // The toast is created once with empty text, and later calls only replace its text and
            // show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Setting any sound needs mounted external storage. Otherwise a message names the sound
        // type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without telephony. Notification and alarm sounds are still allowed there.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // SetRingtoneService receives the item, the playlist folder to resolve
                        // asset paths, and the RingtoneManager type. Its result comes back through
                        // the RINGTONE_SET or ERROR broadcast.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // OFF keeps the plain repeat icon with the inactive tint. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        // The manager is seeded, through the static setLoadedPlaylist, with a list built without
        // resource arrays that carries the storage key, modes and owner. It is then asked to
        // expand the four resource arrays into it and save the result to the json file. The result
        // arrives as the PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio448986_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio448986/playlist_874712_742675_448986";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio448986_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448986_track_files);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448986_track_titles);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448986_track_descriptions);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448986_track_types);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448986_playlist.json");
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.SAVE", null, this, Audio448986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448986_playlist.json");
        // The list goes to the manager through the static holder, not the intent. The intent
        // carries only the file name.
        Audio448986_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.action.LOAD", null, this, Audio448986_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448986_playlist.json");
        // maxAge is in milliseconds. A saved file older than that leads to PLAYLIST_NOT_LOADED,
        // which the receiver answers by expanding.
        intent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private SharedPreferences getPreferences3() {
        // A named preferences file for shuffle and repeat modes, separate from the activity's own
        // getPreferences(0) file that holds the list position.
        return getSharedPreferences("com.mivorio.dev742675.app874712.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                // SHUFFLE keeps the current drawable and only changes the tint to active.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            // A missing key defaults to OFF. valueOf throws IllegalArgumentException for a stored
            // name that is not a RepeatMode.
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // valueOf never returns null, so this fallback runs only when no preferences object is
        // returned.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPreferences3();
        if (preferences != null) {
            // A missing key defaults to SEQUENTIAL. The rules are the same as in getRepeatMode.
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored. The current track and playback
            // state are stored only when a list exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound and its list is the same list as this screen's.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list no longer matches the local field, it must still be the
                // same list as newPlaylist, or the method returns and leaves the service alone.
                // newPlaylist then takes the service's current track: the service index is kept if
                // it still points at the playing item, otherwise the item is searched by identity
                // and then by uri. For example, index 3 with the playing item now at 5 selects 5,
                // and -1 leaves the index unchanged.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state, then replaces the service's
                // list with startIndex reset to 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant is needed, so writing settings is always allowed.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. get() may return null, which the checks
            // below allow for.
            Audio448986.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // Resumes the blinking time when reconnecting to a paused service that is playing this
            // list.
            if ((Audio448986.this.audioService != null) && isPlayingCurrentPlaylist() && (Audio448986.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            Playlist servicePlaylist;
            if ((playlist != null) && (Audio448986.this.audioService != null)) {
                servicePlaylist = Audio448986.this.audioService.getPlaylist();
                // A service with no list, or an empty one, takes the local list. A service already
                // playing the same list replaces the local field, so both share one object and the
                // adapter shows the service's copy. A different list is left playing as it is.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio448986.this.audioService.setPlaylist(playlist);
                    Audio448986.this.audioService.startIndex = 0;
                    Audio448986.this.audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Audio448986.this.audioService.startIndex = 0;
                    Audio448986.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Autoplay waits for the connection, because playTrack needs the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1 ;
                    playFirstOnConnect = false ;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators are redrawn from the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio448986.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared "audio_cache.dat" file first, then
            // mergeAndDelete is called with this screen's own cache file name.
            String currentPlaylistCacheFilename = "audio_cache.dat";
            Audio448986.this.cacheService.switchFile(currentPlaylistCacheFilename);

            currentPlaylistCacheFilename = "Audio448986_cache.dat";
            Audio448986.this.cacheService.mergeAndDelete(currentPlaylistCacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops the metadata handle.
            metadataTask = null;
        }
    };

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible. stopBlink makes it
            // visible again after stopping the timer.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlink() {
        // Needs the time view. Without it the timer is left running.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as a device
        // without telephony.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        boolean useSpinning = true;
        // With the menu item present, its action view is expanded and the flag is cleared. Without
        // it, refreshSpinning records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            useSpinning = false;
        }

        refreshSpinning = useSpinning;
    }

    private void stopRefreshAnimation() {
        // Collapses the item when it exists, and always clears the pending request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls come alive only while the service plays this screen's list. Otherwise
            // they are reset to zero, show no_track, and the rows are redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress and positions use
                    // the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was just looked up again, has no
                    // text yet, or shows no_track. This keeps a stream's text or an error message
                    // shown by a receiver.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String curTime = null;
                    // -1 means the position is unknown, which shows 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }

                    setCurrentTimeText(curTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // The 1-second progress updates start only while playing. progressUpdater
                    // stops reposting itself once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeking happens only for user drags while this list is playing. The time label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (Audio448986.this.audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                Audio448986.this.audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing. It stops on its own when
            // playback pauses or stops, or when onStop nulls the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String curTime = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(position);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs off the main thread to bring cache entries in line with the files on disk and with
     * playback of each track of the list, then redraws the list if anything changed. activity must
     * be assigned before execute. The loops check isCancelled each step, so cancelling in onStop
     * ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio448986 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // moveFiles comes from isCacheEnabled and startInactive from
                // isAutoDownloadEnabled. Both are read once for the whole pass.
                boolean moveFiles = CacheSettings.isCacheEnabled();
                boolean startInactive = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without this list playing, the current item is AudioItem.empty(), so no row
                    // counts as the same track.
                    AudioItem currentItem = (playingCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean sameTrack = playlistItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the file is
                                // missing. A DOWNLOADED state without the flag gets the flag set
                                // when the file exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(moveFiles && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (moveFiles && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.cacheService.setFlag(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams start downloading. Otherwise PLAYING or STREAMING
                                // entries that are not the current track of this playing list
                                // become STOPPED.
                                if (startInactive && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream())
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !sameTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips the row
                            // without marking a change.
                            if (playingCurrent && sameTrack) {
                                if (activity.audioService.isPlaying())
                                    activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk reconciliation runs. Playback and queue
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(moveFiles && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (moveFiles && activity.isCacheFilePresent(cacheItem.fileName))
                                            activity.cacheService.setFlag(uri, true);
                                        else
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() ;
            // Broadcasts are ignored unless the service is playing this screen's list, so the
            // controls never show another list's playback.
            boolean matches = isPlayingCurrentPlaylist();
            if (!matches) {
                return;
            }

            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send one of the PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the 1-second progress
                    // updates.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();

                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row playing markers follow.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time, defaulting to 0 when the extra is
                // missing. Nothing happens when the seek bar is not attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT") ;
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is blanked, which matches the Stopped handling above.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and is saved with it as statusText.
                String error = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSamePlaylist;

            if ("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced: true when a service is bound and has
                // no list, or holds the old local list.
                isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is taken from the manager's static holder. The saved modes
                // override those stored in the file.
                Playlist newPlaylist = Audio448986_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again, and the service takes it if it was playing
                    // the old local list.
                    savePlaylist();
                    if (isSamePlaylist) {
                        Audio448986.this.audioService.setPlaylist(playlist);
                        Audio448986.this.audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Resumes the blinking time if the service is paused on this list.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, for example because it is older than
                // the max age, it is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, but without saving, because expandPlaylist
                // asked the manager to save after expanding.
                isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448986_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no list arrived.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev742675.app874712.Audio448986.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error has an effect here, and it stops the refresh animation.
                // valueOf throws for a status name that is not a PlaylistStatus.
                String state = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");

                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
