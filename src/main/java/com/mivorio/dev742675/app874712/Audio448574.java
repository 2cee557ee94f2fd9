/*
 * Shows a list of audio tracks with a playback control bar and drives a bound AudioService by
 * sending it start-service intents, then mirrors the service's state from local broadcasts. The
 * playlist is either built straight from four parallel resource arrays or loaded and expanded by
 * Audio448574_PlaylistManager, which hands the result back through its static current playlist
 * plus a broadcast. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so every service-dependent path must tolerate audioService being
 * null. Long-press menus set a track as ringtone, notification or alarm sound after a
 * write-settings and storage-permission round trip, share it, manage cache downloads, or open a
 * track info dialog that background loaders fill. The instance state bundle carries dialog text,
 * pending permission requests and refresh-progress flags across recreation.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev742675.app874712.AudioService.PlaybackState;
import com.mivorio.dev742675.app874712.CacheItem.CacheState;
import com.mivorio.dev742675.app874712.Playlist.RepeatMode;
import com.mivorio.dev742675.app874712.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves three listener roles at once: onClick handles the control bar buttons, onItemClick
 * handles row taps, and onCreateItemContextMenu builds the long-press menu for a row, so the
 * adapter is created with this activity passed for all three.
 */
public class Audio448574 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Holds -1 until onCreate reads the application name id, which later supplies the app-name
     * fallback text for share messages when no track label can be built.
     */
    private int appSeed = -1;

    /**
     * These two fields hold the sound request code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position that wait on a permission step, with -1 meaning none is pending. They are
     * written to the instance state so a recreation during the settings screen round trip keeps
     * them, and each path that finishes or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity replaces this reference whenever the playlist manager broadcasts a loaded or
     * expanded list, or when the connected service already holds an equal playlist.
     */
    private Playlist playlist; // The playlist this activity is controlling

    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so each use checks it for null
     * until binding has completed.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reused by showToast so that repeated shuffle or repeat toggles replace the text of one toast
     * instead of stacking several.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint colours for the control bar; applyToolbarTheme overwrites both during onCreate and
     * again when a toolbar swatch arrives, and the shuffle and repeat indicators switch between
     * them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * audioBound turns true only after the connection callback, while audioBindRequested marks a
     * bindService call still in flight, which keeps onStart and playTrack from binding twice;
     * onStop unbinds if either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the share action in the toolbar; nothing in this class reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * True when the track resources need expanding by the playlist manager; this decides between
     * loading and a direct build in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle; it is saved in instance state, and comparisons against
     * the no_track string decide whether later updates may overwrite the shown title.
     */
    private String statusText;
    /**
     * These fields hold the text for the track info dialog so onPrepareDialog can fill the views
     * on every show and the instance state can restore an open dialog after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; a non-null value means the progress dialog is
     * pending, and it is saved as a parcelable so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch reported an error; isNewHtml compares against
     * it so the next request for that same URI shows empty info instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and filled on each show by onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;

    /**
     * When set, refreshPlaylistView or the service connection starts track 0 and then clears it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Null until the options menu keeps the refresh item; showRefreshProgress defers through
     * progressPending while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Position taken from the launching intent's AutoPlayTrack extra, -1 when absent; it is
     * consumed once by whichever of refreshPlaylistView and onServiceConnected first runs with
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from instance
     * state so a recreated menu matches.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is open; besides filling the dialog it makes onCreate load
     * the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it once the item is found.
     */
    private boolean progressPending;

    private CacheServiceHandle infoLoader;

    /**
     * Lower-cases "Audio" and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the request before checking storage permission so the asynchronous branches can read
     * it back later. Without the permission, a rationale dialog may come first, and the system
     * result then arrives in onRequestPermissionsResult under the same code; with the permission
     * already granted, the sound is set right away and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio448574.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio448574.this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale branch asks for confirmation first; only the OK button goes on to
                // the system permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // Reads pendingRequestCode at click time rather than
                                              // the argument, so the code comes back to
                                              // onRequestPermissionsResult from the field that was
                                              // stored above.
                                              ActivityCompat.requestPermissions(Audio448574.this,
                                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                pendingRequestCode);
                                              break;

                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              // Cancel and any other button abandon the request,
                                              // so a later permission result cannot act on a stale
                                              // track index.
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing with back or an outside touch fires only the cancel listener, so
                    // it must clear the pending request just as the cancel button does.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio448574.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            // Codes map to sound types as 1 ringtone, 2 notification and 3 alarm;
            // onRequestPermissionsResult and onContextItemSelected use the same mapping, so all
            // three places must change together.
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after dispatch so that a later onActivityResult for code 50 does not replay
            // the same request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument, while the
     * separate cancel listener covers dismissal without any button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Returns the class names stored in the activity_000_classes string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private final static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448574_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected void setContentView() {
		setContentView (R.layout.audio_main);
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * a maximum age in milliseconds. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent loadService = new Intent("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.action.LOAD", null, this,
                                        com.mivorio.dev742675.app874712.Audio448574_PlaylistManager.class);
        loadService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME",
                             "Audio448574_playlist.json");
        loadService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadService);
    }

    /**
     * Builds a playlist shell with the current shuffle and repeat modes and publishes it through
     * setCurrentPlaylist before starting the EXPAND action with the four resource array ids. The
     * expanded result comes back as PLAYLIST_EXPANDED, and the spinner started here stops on that
     * broadcast, on ERROR_EXPANDING or in onStop.
     */
    private void expandPlaylist() {
        Intent expandService = new Intent("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.action.EXPAND", null,
                                          getApplicationContext(),
                                          com.mivorio.dev742675.app874712.Audio448574_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The storage key and owner class name match the values onCreate uses for the direct
        // build, so both paths describe the same playlist and must be kept in step.
        expander.storageKey = "Audio448574/playlist_874712_742675_448574";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio448574_PlaylistManager.setCurrentPlaylist(expander.build());
        expandService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio448574_track_files);
        expandService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio448574_track_titles);
        expandService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio448574_track_descriptions);
        expandService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio448574_track_types);
        expandService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME",
                               "Audio448574_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        expandService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);
        showRefreshProgress();
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into contentAdLayout after the base class handles the delayed
        // load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Attaches an adapter the first time and later only swaps its playlist, then restores the
     * scroll position saved by savePlaybackState. An autoplay or refresh request is consumed only
     * when both a playlist and a service exist; playback starts only if the service is stopped, or
     * paused on a different playlist, so a session running this list is never restarted. Example:
     * with the service paused on this same playlist, nothing plays but autoPlayTrack is still
     * reset to -1.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                                                       playlist, R.layout.audio_list_row_audio448574));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Reads the activity-private preferences written by savePlaybackState; with no saved
            // value the list scrolls to row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // When the playlist is built in onCreate the service is not yet bound, so this returns
        // early and onServiceConnected handles the autoplay instead.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            boolean isStopped = audioService.isStopped();
            boolean isDifferentPlaylist = audioService.isPaused() && !samePlaylist;
            if (isStopped || isDifferentPlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            boolean isStopped = audioService.isStopped();
            boolean isDifferentPlaylist = audioService.isPaused() && !samePlaylist;
            if (isStopped || isDifferentPlaylist) {
                playTrack(0);
            }
        } else {
            // With neither request pending, the early return leaves refreshPending untouched.
            return;
        }
        refreshPending = false;
    }

    /**
     * Moves the playlist cursor, looks up the item through the adapter, hands the playlist to the
     * service and sends a play intent carrying the track index. Clearing trackTitleView makes the
     * next refreshPlayerUi replace the title with the service's now-playing text. If the service
     * is not yet bound, the same intent is used to bind and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(position) : null;
        // Returns silently when the row has no item or the service is not connected; the
        // playlist's current index has already moved by then.
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playService.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", position);
        startService(playService);
        trackTitleView = null;
        if (!audioBound) {
            audioBindRequested = true;
            bindService(playService, audioConnection,
                        Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * A named preferences file, unlike getPreferences, is not tied to this activity class; it
     * holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev742675.app874712.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.ShuffleMode mode = preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode
                    : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Works like getShuffleMode for the repeat mode, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferences2();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                                     Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The intent carries only the file name, so the playlist object itself reaches the manager
     * through setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.action.SAVE", null,
                                             this, com.mivorio.dev742675.app874712.Audio448574_PlaylistManager.class);
        saveService.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME",
                             "Audio448574_playlist.json");
        Audio448574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible (for
     * example a single row taller than the list), together with the playback state name and
     * current track. commit writes synchronously, so the values exist before onStop or a refresh
     * proceeds.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Gate used by the broadcast receiver, the seek bar and the buttons: true only when a
     * connected service holds a playlist that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant checked with
     * Settings.System.canWrite; on older versions this returns true without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false, which hides the ringtone entry and refuses ringtone
     * requests.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService
                (Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package under request code 50. onActivityResult then re-checks
     * canWriteSettings and continues with setSoundWithPermission, so a granted request goes on to
     * the storage-permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                      // The package URI is a fixed string and must equal the
                                      // application id, or the settings screen opens for a
                                      // different package.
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
                          }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, valid position, not a
     * live stream, and telephony present for the ringtone type. Each failure shows a toast and
     * stops; on success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // A live stream has no fixed file, so it cannot be set as any of the three sounds.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                   getSoundTypeName
                                                           (type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on devices without a phone.
                if (!hasPhoneService()
                    && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                       getSoundTypeName(type))
                                   , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        int idRes = R.string.ringtone;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            idRes = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            idRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            idRes = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(idRes);
    }

    /**
     * Builds "title (album, artist, year)", skipping empty parts. Example: title "Song", album
     * "A", year "2001" and no artist give "Song (A, 2001)". A web link appends its source after a
     * space. With no title, the source alone is used. A non-empty result passes through the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) message += ", " + artist;
                        if (hasYear) message += ", " + year;
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) message += ", " + year;
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isShareableLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }

        // An empty label stays empty rather than becoming "listening to" with nothing after it,
        // which lets the share paths detect it and fall back to the app name.
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    /**
     * Either pins the share item to the toolbar with its icon or removes it, and keeps the refresh
     * item only when refreshAvailable holds. A spinner that was requested before the menu existed
     * starts here, and removing the item nulls refreshMenuItem so later spinner requests are
     * deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Sets up the control bar and list, restores saved state, reads the autoplay extra and then
     * picks the playlist source: a load by the manager, a direct build from resources, or waiting
     * on a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448574_activity_title);
        // Passing View.NO_ID keeps the inflated root's own id from its layout rather than
        // replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes never resize the list itself, so the RecyclerView can skip relayout
        // of its own bounds.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Read once per instance; -1 marks that it has not been read yet.
        if (appSeed == -1) appSeed = AppStrings.getAppNameId(this);
        boolean isGettingTrackInfo = false;
        // Keys must match those written in onSaveInstanceState, including the odd "LastBad7Html"
        // and "GettingTrackInfo" names; a mismatch silently restores null or defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title appears at once, before the service connects and refreshPlayerUi
            // runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is already loading or expanding, no new request is made, because the
        // running job's broadcast will deliver the playlist.
        if (!Audio448574_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448574_track_types, R.array.Audio448574_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                boolean deferPlaylistLoad = showingTrackInfo || isGettingTrackInfo;
                // A pending or open track info dialog passes a max age of 0; otherwise the age is
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAge = deferPlaylistLoad ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Without expansion the playlist comes straight from the four parallel resource
                // arrays, so the list is ready before the service binds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio448574/playlist_874712_742675_448574";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio448574_track_files,
                           R.array.Audio448574_track_titles,
                           R.array.Audio448574_track_descriptions,
                           R.array.Audio448574_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448574_track_types,
                                                R.array.Audio448574_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Shows the spinner again if this instance was recreated while an expansion is still
            // running.
            if (Audio448574_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the colours from the toolbar theme attribute, as no
        // swatch colour exists yet.
        applyToolbarTheme(-1);
    }

    /**
     * These views are looked up lazily; onStop nulls trackTitleView and seekBar so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Polls the service position once a second and re-posts itself only while the service is
     * playing, so pausing or stopping ends the loop without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    // A -1 position from the service is passed on and clamped to 0 by the seek
                    // bar, and the label shows 0:00.
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Obtains the service object from the binder, refreshes the UI and starts blinking if this
     * playlist is paused. If the service holds an equal non-empty playlist the activity adopts
     * that object so both share index and state; if the service's playlist is null or empty, it
     * receives this one. A different non-empty playlist is left alone, and then pending autoplay
     * or refresh requests are consumed and the mode icons updated.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshPlaylistView, this plays the requested track without checking the
                // service's current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connection it calls switchFile with "audio_cache.dat" and then mergeAndDelete with
     * "Audio448574_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio448574_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and drops infoLoader so nothing uses a connection that has
            // gone.
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Returns early until the time view has been found by setCurrentTimeText.
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /**
     * Maps request codes 1 to 3 to the three sound types and acts only when the first result is
     * granted. The track index comes from the pending field stored when the request was made,
     * which survives recreation through instance state. Both pending fields are cleared afterwards
     * whatever the outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                             String permissions[], int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                                             grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Group ids tell context actions apart, while each item's id carries the playlist position, so
     * onContextItemSelected recovers the track from getItemId; groups 1 to 3 match the request
     * codes used for the sound types.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;

    /**
     * Adds the track info entry only for an existing item and the ringtone entry only on devices
     * with telephony; the other entries depend only on their enabled flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(ALARM_CONTEXT_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(SHARE_CONTEXT_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches by group id, using the item id as the playlist position; an id of -1 goes
     * straight to the superclass. Every case that breaks out reaches the final return true, so
     * within the listed groups the selection counts as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog, which is what lets it restart after recreation.
        if (groupId == TRACK_INFO_CONTEXT_MENU_GROUP) {
            if (playlist != null) {
                AudioItem playitem = playlist.getItem(id);
                if (playitem != null) {
                    boolean isLive = playitem.trackType.isLiveStream();
                    pendingItem = playitem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
        // Write-settings access is checked before storage permission; the sound is set only after
        // both steps succeed.
        case RINGTONE_CONTEXT_MENU_GROUP:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
                return true;
            }
            break;

        case NOTIFICATION_CONTEXT_MENU_GROUP:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
                return true;
            }
            break;

        case ALARM_CONTEXT_MENU_GROUP:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
                return true;
            }
            break;

        // Builds the share text with buildTrackLabel and falls back to "listening to" plus the app
        // name when the label is empty.
        case SHARE_CONTEXT_MENU_GROUP:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem playitem = playlist.getItem(id);
                    if (playitem != null) {
                        String message = buildTrackLabel(playitem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                                AppStrings.getAppName(this, appSeed));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        case 11: {
            // Download the track and play it once it is cached
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null && playItem.isRemote()
                        && !playItem.trackType.isLiveStream()) {
                    // A fresh request code per PendingIntent keeps earlier pending play intents
                    // from being matched and reused, since PendingIntent equality ignores extras.
                    int requestCode = IdGenerator.next();

                    Playlist autoplayPlaylist = playlist;
                    String autoplayTitle = playItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.PLAY", null,
                                             this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                    if (autoplayPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID",
                                            autoplayPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio448574_PlaylistManager.getActionPrefix());
                    if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", autoplayTitle);
                    }
                    // A second PendingIntent for loading the playlist file rides inside the play
                    // intent, with its own fresh request code for the same reason.
                    Intent loadIntent = Audio448574_PlaylistManager
                                .createLoadIntent(this, "Audio448574_playlist.json");
                    playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pending = PendingIntent.getService(
                            this, requestCode, playIntent, 0);
                    if (pending == null) {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With a cache service instance the download is requested directly; otherwise
                    // an AUTOPLAY DOWNLOAD intent carries the same uri and pending play intent.
                    if (cacheService != null) {
                        cacheService.download(playItem.uri, false, true, pending);
                    } else {
                        intent = new Intent(
                                "com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI",
                                        playItem.uri);
                        intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", pending);
                        startService(intent);
                    }
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
        }

        case 12: {
            // Download the track without playing it
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null && playItem.isRemote()
                        && !playItem.trackType.isLiveStream()) {
                    // The direct call is used when a cache service instance exists; otherwise a
                    // DOWNLOAD intent with AUTOPLAY false carries the uri.
                    if (cacheService != null) {
                        cacheService.downloadFile(playItem.uri);
                        return true;
                    }
                    intent = new Intent(
                            "com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI",
                                    playItem.uri);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        }

        // Cancels the track's download only through a cache service instance; without one the case
        // breaks out.
        case 13: {
            if (playlist != null && cacheService != null) {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null) {
                    cacheService.cancelDownload(playItem.uri);
                    return true;
                }
            }
            break;
        }

        // Both group ids start playback of the selected position through playTrack.
        case 14:
        case 15: {
            playTrack(id);
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
            return true;
        }

        // Pauses only when the service is playing this playlist and the selected row is its
        // current track, so a long-press on another row cannot pause unrelated playback.
        case 16: {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        }

        // Stops under the same condition as the pause case: this playlist in the service and the
        // selected row current.
        case 17: {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                startService(intent);
                return true;
            }
            break;
        }

        case 18: {
            // Restart the track from the beginning
            if (audioService != null && playlist != null) {
                boolean changed = false;
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                // For the current track the service seeks to 0 and the stored progress is reset;
                // for any other track only the stored progress is reset, which needs a cache
                // service instance. The list is redrawn so progress shown in rows updates.
                if (isCurrent) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(id), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }

        // Deletes the cached copy directly through the cache service instance, or otherwise with a
        // DELETE intent carrying the uri.
        case 19: {
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(id);
                if (playItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(playItem.uri);
                        return true;
                    }
                    intent = new Intent(
                            "com.mivorio.dev742675.app874712.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI",
                                    playItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Ids for managed dialogs: showDialog creates each once through onCreateDialog,
     * onPrepareDialog runs before every show, and removeDialog discards the instance so the next
     * show creates it again.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The info dialog inflates its view into trackInfoView, and both OK and cancel clear
     * showingTrackInfo. The progress dialog's cancel stops a running loader and removes the dialog
     * so a later request gets a fresh one; it does nothing when no loader is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        // May be null
        }

        return dialog;
    }

    /**
     * Fills the dialog fields for a live stream. With real info the title gains the song after two
     * line separators, so "Radio" playing "Tune" gives "Radio", a blank line, then "Tune", and a
     * status block lists online or offline, listeners, peak, maximum and bitrate. An info object
     * identical to TrackInfo2.empty() leaves only the item title and an empty status, and artist,
     * album and year are always cleared.
     */
    void setTrackInfoText(AudioItem item, TrackInfo2 trackInfo) {
        String lineSeparator = System.getProperty("line.separator");
        String updateMessage;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            updateMessage = "";
            updateMessage += getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                                                : R.string.metadata_status_offline)
                    + lineSeparator;
            updateMessage += getString(
                    R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lineSeparator;
            updateMessage += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lineSeparator;
            updateMessage += getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lineSeparator;
            updateMessage += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            updateMessage = "";
        }
        trackInfoShoutcast = updateMessage;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the main-thread
     * handler because this can be called from a loader callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(GETTING_TRACK_INFO_DIALOG);

                setTrackInfoText(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * The scroll offset is read and saved only while the info dialog is showing; otherwise no
     * value is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and current track even if the process is
        // killed later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Drops every broadcast unless the connected service is playing this playlist, so another
     * list's playback never changes this screen. State changes update the title, play and pause
     * buttons, seek bar and blinking, and then redraw the rows so their highlight follows the
     * service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Preparing resets the seek bar and time to zero before the new track's position
                // is known.
                case Preparing:
                    if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) blinker.start();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; while the service is stopped, a
                // non-empty text is blanked when the current title is anything other than
                // no_track.
                String message = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null
                           && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
                // Error messages replace the title; refreshPlayerUi keeps such a title because it
                // only overwrites no_track or a missing title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's playlist, apply the stored modes, sync with the
     * service and redraw; LOADED also saves it and refreshes the player, while EXPANDED hides the
     * spinner. NOT_LOADED falls back to expansion, and among the ERROR statuses only
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service with the previous playlist;
                // it is also true when the service holds no playlist at all.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio448574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Swap in the new playlist and sync to the service
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                                audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio448574_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:

                        break;

                    case ERROR_LOADING:

                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the service's playlist does not match the activity's playlist but is the same list, the
     * service's current track is located in the new list: the service index if that slot still
     * holds the current item, else indexOf the item, else indexOfUri. Example: with the service on
     * index 4 and that track now at 2 in the new list, index 2 becomes current. A different list
     * returns without touching the service.
     */
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(newList)) {
                        // Get the index of the service's current track
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1
                                || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            // Find the index of the service's current item in the new list
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = newList.indexOf(item);
                                if (index == -1) { // Try again with the file name
                                    index = newList.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newList.isValidIndex(index)) newList.setCurrentIndex(index);
                    } else return;
                }
                // Copies the service's playback state so the new list shows the right state.
                newList.playbackState = audioService.getState(); // Copy the state of the service
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the service once per start, with the START action and player type 0, and registers the
     * three local receivers only if not already registered. refreshPlayerUi then shows the idle
     * state until the connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev742675.app874712.audio.action.START", null, this,
                                       com.mivorio.dev742675.app874712.AudioService.class);
            intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev742675.app874712.Audio448574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Finds the seek bar again, because onStop drops it. Without a service playing this list it
     * shows an idle bar with no_track; otherwise it sets max, position and total from the service,
     * starts polling while playing, attaches the seek listener and updates the buttons.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) seekBar.setProgress(0);
        else {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view has not been found yet (for example after
            // playTrack) or the title is empty or no_track, so an error message stays visible.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String currentTime;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
            int total = audioService.getDuration();
            setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        // A new listener replaces the old one on each call; only user drags seek, and only while
        // this playlist is in the service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                    if (audioService == null) return;

                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        updatePlayPauseButtons(audioService.isPlaying());

    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing so the saved state and later comparisons still see
        // it.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Forces the label visible so stopping during the hidden half of a blink does not leave the
     * time invisible.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) return;
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds the service, unregisters all three receivers and drops cached views.
     * hideRefreshProgress also clears progressPending, so a spinner is not restarted after a
     * restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio448574_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    /**
     * Shuffles the activity's playlist, then the service's playlist only when its order differs
     * from the activity's; when both references hold the same adopted object, this avoids
     * shuffling it twice. The mode is then stored in the shared preferences file that
     * getShuffleMode reads.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == ShuffleMode.SHUFFLE) {
                if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPreferences2();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the indicator with the active colour and SEQUENTIAL with the inactive one,
     * restoring the plain icon for sequential.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color = inactiveColor;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores it under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            int repeatColor = inactiveColor;
            switch(mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable
                            (R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the user may
     * return without granting, so canWriteSettings is checked again before resuming the stored
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills the info dialog on every show. Each section's heading, line and text are shown only
     * when that text is non-empty, so live-stream info, which clears artist, album and year, shows
     * just title, status and description. The scroll restore is posted so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            if (!showingTrackInfo || trackInfoView == null) break;
            TextView titleView = ((TextView) trackInfoView
                    .findViewById(R.id.title_text));
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                          ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
            break;

        case GETTING_TRACK_INFO_DIALOG:
            // Live streams fetch through AudioLoader unless the URI is the last one that failed,
            // in which case empty info is shown at once; other items read tags from a bundled
            // asset or from the stream.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                if (pending.trackType.isLiveStream()) {
                    if (isNewHtml(pending.uri)) {
                        pendingItem = pending;
                        AudioLoader.AudioLoadListener shoutcastListener = new AudioLoader.AudioLoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 info)
                            {
                                showTrackInfo(pending, info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // No info came back: remembers the URL, so the next request
                                // skips the fetch.
                                lastBadHtml = pending.uri;
                            }
                        };
                        AudioLoader task = new AudioLoader(shoutcastListener);
                        trackInfoTask = task;
                        task.execute(new String[]{pending.uri});
                    } else {
                        showTrackInfo(pending, TrackInfo2.empty());
                    }
                    break;
                }
                pendingItem = pending;
                // The listener may be called off the main thread, so it copies the fields, clears
                // the task and posts the dialog swap to the handler.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A missing or empty title falls back to the playlist item's title.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : pending.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                    }
                };
                boolean doAssetLocalFile = pending.isAsset();
                if (doAssetLocalFile) {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                    trackInfoTask = assetLoader;
                    try {
                        String fileName = pending.uri;
                        // The playlist may still be loading when a restored dialog is prepared.
                        String folderName = (playlist != null) ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set; with folder
                        // "audio" and uri "a.mp3" the path is "audio/a.mp3".
                        String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName : fileName;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {

                        // Opening the asset failed, so the progress dialog is removed and no info
                        // dialog appears.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                } else {
                    StreamTrackInfoTask loader = new StreamTrackInfoTask(listener);
                    trackInfoTask = loader;
                    loader.execute(new String[]{pending.uri});
                }
            } else {
                // Nothing pending, as after a recreation with no item to fetch, so the progress
                // dialog is removed.
                if (handler != null) handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * For an expandable list, reads the manager's last status: EXPANDED triggers a new expansion,
     * SAVED a load with a one-day maximum age of 86,400,000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio448574_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share prefers the service's now-playing text plus a shareable link, then the playlist's
     * current item label, then "listening to" with the app name. Refresh saves the list position
     * before expanding. Repeat items need a playlist, and the shuffle items set the mode and still
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String screenName;
        switch (item.getItemId()) {
        case R.id.share:
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem serviceItem = audioService.getCurrentItem();
                if(serviceItem != null && serviceItem.isShareableLink()) {
                    if(message.length() > 0) message += " ";
                    message += serviceItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = buildTrackLabel(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppStrings.getAppName(this, appSeed));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                           Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            String eventName = getEventName();
            screenName = getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        default:
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes every time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Collapses the refresh item's action view and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Expands the refresh item's action view, or records the request so onCreateOptionsMenu starts
     * it once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Shown once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the shared toast is retextured and shown.
     */
    private void showToast(String text) {
        if(text == null || text.length() == 0) return;
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A colour of -1 means no swatch is available, so the control bar keeps its background and
     * only the theme colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * A theme colour of -1 derives the active colour from the toolbar theme's foreground; the
     * inactive colour is derived from the active one when the theme attribute resolves, else it
     * equals the active colour. Controls take the active tint and the indicators start inactive
     * until updateShuffleIcon and updateRepeatIcon apply their modes.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(activeColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(activeColor);
    }

    /**
     * Play hands the playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go through the service when it is playing this list, and
     * otherwise only move the local cursor and redraw. The shuffle indicator toggles the mode and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        String eventName, screenName;
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName = getEventName();
                screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                              this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                               this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                               this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; playback of another playlist counts as not
     * playing, so play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Reconciles cache records with the files and the service in the background. Downloaded flags
     * are cleared when caching is off or the file is gone, DOWNLOADED records gain the flag or
     * fall back to NONE, and queued remote non-live items download when auto-download is on.
     * Without a service only those first two checks run; otherwise stale PLAYING or STREAMING
     * records become STOPPED and the current item takes STREAMING, PLAYING or PAUSED, with
     * onPostExecute redrawing the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio448574 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean hasUpdates = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService
                                                                  .getPlaylist());
                    // When this playlist is not the service's, an empty item stands in so no row
                    // counts as current.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++) {
                        // Checked per item so cancellation from onStop stops the loop between
                        // cache updates.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean updateStatus = !(cachingEnabled && activity
                                            .isFileCached(cacheItem.fileName));
                                    if (updateStatus) {
                                        activity.cacheService.setFlag(fromUri,
                                                false);
                                        hasUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean cached = cachingEnabled && activity
                                                .isFileCached(cacheItem.fileName);
                                        if (cached) activity.cacheService.setFlag(
                                                fromUri, true);
                                        else
                                            activity.cacheService.setStatus(fromUri, CacheState.NONE);
                                        hasUpdates = true;
                                    }
                                }
                                CacheState status = cacheItem.state;
                                if (queueingEnabled && status == CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.trackType.isLiveStream()) {
                                        activity.cacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if (status == CacheState.PLAYING
                                        || status == CacheState.STREAMING) {
                                    // A record still marked playing or streaming for a track that
                                    // is not current is reset so its row stops showing playback.
                                    if (!playing || !isCurrentItem) {
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheState.STOPPED);
                                        hasUpdates = true;
                                    }
                                }
                            }
                            if (playing && isCurrentItem) {
                                if (activity.audioService
                                            .isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(
                                                fromUri,
                                                CacheState.PLAYING);
                                    }
                                    hasUpdates = true;
                                } else if (activity.audioService
                                            .isPaused()) {
                                    activity.cacheService.setStatus(
                                            fromUri,
                                            CacheState.PAUSED);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    int numberOfItems = activity.playlist.size();
                    for (int i = 0; i < numberOfItems; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean updateStatus = !(cachingEnabled && activity
                                            .isFileCached(cacheItem.fileName));
                                    if (updateStatus) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        hasUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean cached = cachingEnabled && activity
                                                .isFileCached(cacheItem.fileName);
                                        if (cached)
                                            activity.cacheService.setFlag(fromUri, true);
                                        else
                                            activity.cacheService.setStatus(
                                                    fromUri, CacheState.NONE);
                                        hasUpdates = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            return new Boolean(hasUpdates);
        }
        @Override
        protected void onPostExecute(Object changedFlag)
        {
            Boolean hasUpdates = (Boolean) changedFlag;
            // Redraws only when the task was not cancelled, something changed, and the list view
            // still exists.
            if (!isCancelled() && hasUpdates && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled()
        {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Resolves the name through the cache service's file path and checks the file exists; a
     * missing service or empty name counts as not cached.
     */
    private boolean isFileCached(String filePath) {
        if (cacheService == null || filePath == null
                    || filePath.length() == 0) {
            return false;
        }
        File file = new File(cacheService.getFilePath(filePath));
        boolean ok = file.exists();
        return ok;
    }

    /**
     * True for any non-null URI other than the last one whose live-stream info fetch failed.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
}
