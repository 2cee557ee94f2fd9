/*
 * Runs a screen that lists audio tracks, binds to AudioService for playback and keeps the seek
 * bar, title, play and pause buttons, and shuffle and repeat icons in step with it. onCreate
 * either builds the playlist from resource arrays or asks Audio448975_PlaylistManager to load or
 * expand it; the result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds
 * the player service and registers three local receivers, and onStop undoes both, so the pair must
 * stay balanced. playerConnection reconciles the activity's playlist with the service's, and
 * AudioServiceReceiver then updates the playback views. Context-menu actions chain through the
 * write-settings and storage permission requests before SetRingtoneService is started, or they
 * share, show track info, or drive the cache service.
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

import com.mivorio.dev742675.app874712.AudioService.PlaybackState;
import com.mivorio.dev742675.app874712.CacheItem.CacheState;
import com.mivorio.dev742675.app874712.Playlist.PlaylistSource;
import com.mivorio.dev742675.app874712.Playlist.RepeatMode;
import com.mivorio.dev742675.app874712.Playlist.ShuffleMode;
import com.mivorio.dev742675.app874712.Playlist.TrackAdvance;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons, and as the row click and
 * context-menu listener for PlaylistAdapter. Its playback views are looked up lazily by id,
 * because onStop and playTrack drop some cached references and later code must find them again.
 */
public class Audio448975 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable is its only user and passes it the
     * key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's own playlist. It is null until onCreate builds it or a manager broadcast
     * supplies it. After onServiceConnected finds a matching service playlist, this field points
     * to that same instance, so index and state changes are then shared with the service.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the binder when playerConnection connects and cleared in onDestroy. Most handlers
     * test it for null first, because it stays null while binding is pending.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * -1 means not yet resolved. onCreate fills it from AppStrings.getAppNameId, and the share
     * paths pass it to AppStrings.getAppName to build the fallback message when no track text is
     * available.
     */
    int stringsIndex = -1;
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Pending ringtone action: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The same number
     * doubles as the runtime permission request code, and it is saved in the instance state so the
     * request survives recreation while a system screen is in front.
     */
    private int permissionRequest = -1;
    /**
     * Playlist index that the pending ringtone action applies to, -1 when none. It is set and
     * cleared together with permissionRequest.
     */
    private int permissionTrack = -1;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState records it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text. It is captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Stream status lines built in showTrackInfo. An empty value hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched, or null. It is parcelled into the saved state, so
     * onCreate can treat a fetch interrupted by recreation as a dialog still showing.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it. showTrackInfo and the error paths reset it to null.
     */
    TrackInfoTask loadTask;
    /**
     * Stream URI whose status lookup last failed with a bad or missing status page.
     * isDifferentFromLastHtml compares against it to skip a repeat network fetch. It is volatile
     * so that a write from the loader's error callback is visible to the thread that reads it.
     */
    volatile String lastBad7Html;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only when the
     * playlist comes from the expandable source.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It controls
     * the loading path in onCreate, re-expansion in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it stops onStart from binding twice and tells onStop whether an unbind is owed.
     */
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * When true, track 0 is started as soon as both the playlist and the service are available.
     * Each consumer clears it, so the start happens at most once.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceHandle cacheServiceHandle;
    /**
     * Start value only; applyToolbarColors replaces it with the theme or swatch text color during
     * onCreate.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when those modes are off. applyToolbarColors derives
     * it from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved in the
     * instance state and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink cycle on the current-time label while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it by the track
     * info code run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. The first place
     * that has both a playlist and a service plays it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance. The null checks below cover
            // the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar and title in line with the service before the playlist is
            // reconciled. If the service is playing another playlist, this shows the idle "no
            // track" state.
            refreshPlaybackUi();
            // A service already paused on this activity's playlist, for example after a rotation,
            // makes the current-time label blink again, just as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
               if (audioService.getState() == PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlay = audioService.getPlaylist();

                // The service has nothing loaded, so it takes this playlist without starting
                // playback.
                if (svcPlay == null || svcPlay.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Same playlist already in the service: the activity adopts the service's
                    // instance so both see one current index and state, and the adapter is rebound
                    // to it. A different playlist in the service is left alone.
                    if (playlist.isSameAs(svcPlay)) {
                        playlist = svcPlay;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlay);
                        }
                    }
                }
                // An explicit track from the launching intent wins over the generic start-at-zero
                // request. Both flags are cleared so a later reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are drawn from the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is reset here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the audio cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder scheme as the player connection. Both cache calls below run, in this
            // order, each time the cache service connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio448975_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The handle is tied to the connection, so it is dropped together with the bound flag.
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick of the timer flips the current-time label between visible and invisible to mark
     * paused playback. stopBlinking stops the timer and forces the label visible again.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // The first tick starts with blinkVisible false, so the label hides first
                        // and reappears on the next tick.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
        );

    /**
     * Polls the service once a second while it plays and mirrors the position into the seek bar
     * and the time label. The loop ends by itself on the first run that finds playback stopped or
     * paused.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position yet; the label then shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling goes through the seek bar's message queue, so updates stop
                        // when the service stops playing. refreshPlaybackUi starts the loop again
                        // when playback resumes.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song X", artist "Band", no album,
     * year "1999" gives "Song X (Band, 1999)". A web link also gets a space and its URI
     * appended. With no title only the URI is used. With a null item or no text the result is
     * empty.
     */
    private String buildListeningText(AudioItem audioItem)
    { String stationName = "";
      if (audioItem != null) {
        String name = audioItem.title;
        if (name != null && name.length() > 0) {
          String city = audioItem.artist;
          String state = audioItem.album;
          String country = audioItem.year;

          // Each part counts only when it is non-null and non-empty, so an empty artist is treated
          // like a missing one.
          boolean cityLength = (city != null && city.length() > 0);
          boolean stateLength = (state != null && state.length() > 0);
          boolean countryLength = (country != null && country.length() > 0);

          String location = "";

          // The parts are joined with ", " in artist, album, year order. The parentheses
          // appear only when at least one part is non-empty.
          if (cityLength || stateLength || countryLength) {
            // The title opens the parenthesis. Trace: artist empty, album "Live", year "2001" goes
            // through the else branch and yields "Song (Live, 2001)".
            location = location + name + " (";
            if (cityLength) {
              location += city;
              if (stateLength) {
                location += ", " + state;
              }
              if (countryLength) {
                location += ", " + country;
              }
            } else {
              if (stateLength) {
                location += state;
                if (countryLength) {
                  location += ", " + country;
                }
              } else {
                if (countryLength) {
                  location += country;
                }
              }
            }
            location += ")";
          } else {
            // No artist, album or year: the bare title is used, with no parentheses.
            location += name;
          }
          // Shareable items also carry their URI, separated from any text by one space.
          if (audioItem.isShareableLink()) {
            if (location.length() > 0) {
              location += " ";
            }
            location += audioItem.uri;
          }
          stationName += location;
        } else {
          // Untitled item: only its URI is shared, and an empty URI leaves the result empty.
          String url = audioItem.uri;
          if (url != null && url.length() > 0) {
            stationName +=  audioItem.uri;
          }
        }
      }
      // A non-empty result is wrapped in the listening_to format string. The empty string tells
      // callers to fall back to the app name.
      return stationName.length() > 0 ? getString(R.string.listening_to, stationName) : "";
    }

    /**
     * Runs a ringtone action (1 ringtone, 2 notification, 3 alarm) for one playlist index once
     * WRITE_EXTERNAL_STORAGE is granted. The pending type and track are stored first, because when
     * a request is needed the action is completed later in onRequestPermissionsResult, which
     * receives the type as its request code. If the system advises a rationale, a confirm dialog
     * comes before the request.
     */
    private void ensureStoragePermission(int type, int track)
    { permissionRequest = type;
      permissionTrack = track;
      if (ContextCompat.checkSelfPermission(
         this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED)
      { if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        { showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            { @Override
              public final void onClick(DialogInterface dialog, int which)
              { switch (which) {
                  // OK asks the system. The pending fields stay set until
                  // onRequestPermissionsResult consumes and clears them.
                  case DialogInterface.BUTTON_POSITIVE:
                  { ActivityCompat.requestPermissions(
                      Audio448975.this,
                      new String[]{
                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequest);
                    break;
                  } case DialogInterface.BUTTON_NEGATIVE: {
                      // Declining drops the pending action, so nothing is done later.
                      permissionRequest = -1;
                      permissionTrack = -1;
                      break;
                  } default:
                  { permissionRequest = -1;
                    permissionTrack = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
            }
          );
          // Returns without acting; the action continues only when the permission result arrives.
          return;
        } else {
          ActivityCompat.requestPermissions(
              Audio448975.this,
              new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
              permissionRequest);
          // No rationale needed: the system prompt is shown straight away, with the same deferred
          // completion.
          return;
        }
      }
      // Permission is already granted, so the action runs now. Any other type number does nothing.
      switch (type) {
         case 1:
            setRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      // Pending state is cleared after a direct run, so a stale value cannot fire the action
      // again.
      permissionRequest = -1;
      permissionTrack = -1;
    }

    /**
     * Records the text in statusText before touching the view, so saved state and later
     * comparisons see it even when the view is not found. The view reference is looked up again
     * after onStop or playTrack drop it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the label up lazily. A missing view silently skips the update.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as the current-time label, for the duration label.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * True only for a non-null URI that differs from the last one whose status page failed. A
     * false result makes the track info code skip the network fetch and show empty info.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it. CacheSyncTask uses it to reconcile cache records with the
     * disk.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and a phone radio exists for the ringtone type. Each failed
     * check shows a long toast and stops. On success the item, the playlist folder and the type go
     * to SetRingtoneService, whose outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()))
        {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to use as a sound; the toast names the sound
                    // type being set.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone, but notification and alarm
                    // sounds are still allowed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra(
                            "com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws. Every caller in this class
     * passes one of the three handled constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Finishes a track info request. The pending task and item are cleared at once so the cancel
     * handler and the saved state no longer see a fetch. The dialog fields are filled inside a
     * runnable posted to the main-thread handler, because loader callbacks may arrive elsewhere.
     * showDialog then triggers onPrepareDialog, which copies the fields into the views.
     */
    void showTrackInfo(final AudioItem audioItem,
        final TrackInfo2 trackInfo)
    {
        loadTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Dialogs.GETTING_TRACK_INFO);
                    String dialogText;
                    // A missing result, or the object that TrackInfo2.empty() returns, gives a
                    // dialog with just the item title and its description.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        dialogText = "";
                    } else {
                        String delim = System.getProperty("line.separator");
                        // With a song title the heading becomes the item title, a blank line and
                        // the song: "Station", line break, line break, "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + delim + delim + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // status 0 reads as offline and any other value as online. Listener
                        // counts and bitrate follow on separate lines.
                        dialogText = getString(
                                trackInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + delim +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // Only the title, the status block and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = dialogText;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only PHONE_TYPE_NONE reports false. A missing TelephonyManager is treated as having
     * telephony, so the ringtone option is then kept.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below Android 6.0 no runtime grant exists for system settings. From then on the user must
     * enable it on the system settings screen.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Stores the pending action and explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult matches that
     * code and resumes through ensureStoragePermission. Cancel or back clears the pending action.
     */
    private void requestWriteSettingsAccess(final int action, final int position) {
        permissionRequest = action;
        permissionTrack = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final String WRITE_SETTINGS =
                                        "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent intent = new Intent(WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivorio.dev742675.app874712"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                            default: {
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast so that quick successive messages replace each other instead of queueing.
     * Null or empty text shows nothing.
     */
    private void showToast(String message)
    { if (message == null || message.length() <= 0) {
        return;
      }
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }

    /**
     * -1 means the palette produced no background color, so the controls keep their layout color.
     * The text color, which may also be -1, goes to applyToolbarColors, which then falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    { if (bgColor != -1) {
        toolbarColor = bgColor;
        LinearLayout musicControls = (LinearLayout)
                findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setBackgroundColor(toolbarColor);
        }
      }
      applyToolbarColors(textColor);
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the icon and stores the enum
     * name under REPEAT_MODE. getRepeatMode reads it back with valueOf. commit writes
     * synchronously, so an immediate read sees the new value.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    { if (audioService != null) {
        audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
        playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putString("REPEAT_MODE", mode.name());
          ed.commit();
        }
      }
      if (message != null && message.length() > 0) {
        showToast(message);
      }
    }

    /**
     * Sets the mode on the local playlist, and on the service's playlist when there is one.
     * Turning shuffle on reorders them; turning it off only changes the mode field. The result is
     * stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    { if (playlist != null) {
        playlist.shuffleMode = mode;
        if (mode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
      }
      Playlist svcPlay = null;
      if (audioService != null) {
          svcPlay = audioService.getPlaylist();
      }
      if (svcPlay != null) {
          svcPlay.shuffleMode = mode;
          if (mode == ShuffleMode.SHUFFLE) {
              // The service copy is shuffled separately only when its order differs from the local
              // playlist's. A playlist instance shared by both is therefore reordered once, above.
              if (playlist == null || !svcPlay.hasSameOrder(playlist)) {
                  svcPlay.shuffle();
              }
          }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putString("PLAYLIST_MODE", mode.name());
          ed.commit();
        }
      }
      if (message != null && message.length() > 0) {
        showToast(message);
      }
    }

    /**
     * OFF uses the inactive tint. ALL_TRACKS and ONE_TRACK use the active tint, and ONE_TRACK
     * switches to the single-track drawable. The shared filter call after the switch applies the
     * chosen tint. The default branch covers any other enum value and returns early.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        int color = 0;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only recolors whatever drawable is present. SEQUENTIAL resets the drawable and uses
     * the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        int color = 0;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this activity's playlist. Play and pause are
        // toggled together, so one of them is visible whenever both views exist.
        boolean isPlayingVisible = isPlaying &&
                isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingVisible ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingVisible ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 means no swatch color: the foreground color of the toolbar theme becomes activeColor, and
     * without such a theme the previous activeColor stays. inactiveColor starts equal to
     * activeColor and is then dimmed through the theme. Transport buttons and labels get the
     * active color; the shuffle and repeat icons start inactive until their update methods run.
     */
    private void applyToolbarColors(int swatchTitleTextColor)
    { int textColor = swatchTitleTextColor;
      if (textColor == -1) {
        int parentThemeId = ThemeUtils.resolveResourceId(
            this,
            R.attr.toolbar_theme);
        if (parentThemeId != 0) {
          textColor = ThemeUtils.getForegroundColor(
            ThemeUtils.createThemedContext(this, parentThemeId));
          activeColor = textColor;
        }
      } else {
        activeColor = textColor;
      }
      inactiveColor = activeColor;
      int parentThemeId = ThemeUtils.resolveResourceId(
          this,
          R.attr.toolbar_theme);
      if (parentThemeId != 0) {
        inactiveColor = ThemeUtils.getInactiveColor(
            ThemeUtils.createThemedContext(this, parentThemeId),
            activeColor);
      }
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
        textView.setTextColor(activeColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
        textView.setTextColor(activeColor);
      }
      imageView = (ImageView) findViewById(R.id.prev);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.next);
      if (imageView != null) {
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
        textView.setTextColor(activeColor);
      }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes the index current, fetches the item through the adapter and needs a connected service.
     * It then hands the playlist to the service without autoplay and starts it with a play action
     * carrying TRACK_INDEX. Starting the service keeps it alive beyond the binding. If not yet
     * bound, it binds, and the UI refresh follows in onServiceConnected.
     */
    private void playTrack(int itemIndex)
    { if (playlist != null) {
        playlist.setCurrentIndex(itemIndex);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)
              recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (adapter != null) {
        audioItem = (AudioItem) adapter.getItem(itemIndex);
      }
      if (audioItem == null || audioService == null) {
        return;
      }
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", itemIndex);
      startService(intent);
      // Dropped so the next title update looks the view up again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent,
            playerConnection,
            Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }

    /**
     * The playlist travels through a static slot on the manager, not the intent, so it must be set
     * before startService. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.SAVE", null,
            this,
            Audio448975_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME",
            "Audio448975_playlist.json");
        Audio448975_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum file age in
     * milliseconds. onCreate passes one day, 24*60*60*1000 = 86,400,000 ms, or 0. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long timeout) {
        Intent intent = new Intent(
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.LOAD",
            null,
            this,
            Audio448975_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME",
            "Audio448975_playlist.json");
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS",
            timeout);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Publishes a playlist shell with the storage key, the current modes and this class's name
     * through the manager's static slot, then asks the manager to expand it from the four resource
     * arrays and save the result. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio448975_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.storageKey = "Audio448975/playlist_874712_742675_448975";
        pe.source = PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Playlist currentPlaylist = pe.build();
        Audio448975_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio448975_track_files);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio448975_track_titles);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio448975_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio448975_track_types);
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME",
            "Audio448975_playlist.json");
        intent.putExtra(
            "com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the scroll
     * position saved by saveListState. With a service connected it runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio448975));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on another playlist. Example: paused on this same playlist means no restart, so
                // the paused track keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even if playback was not started, so it is never
                // retried.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Nothing pending; the final clear below is skipped, which has no effect
                    // because the flag is already false.
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), in the
     * activity's own preferences. The playlist's playback state and current index are stored too.
     * onPause calls it on every pause, and refreshPlaylistView restores the row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service holds this same playlist. The transport
     * buttons, seeking and the service receiver all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stored PLAYLIST_MODE name is read first, with SEQUENTIAL as its default. The playlist,
     * the service and then SEQUENTIAL are consulted only when no preferences object is returned.
     * valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file, separate from the getPreferences file that holds the list scroll
     * and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev742675.app874712.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Without a menu item yet, the request is remembered so that onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later will not start an animation that
     * has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Back or a
     * touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener actionListener,
        DialogInterface.OnCancelListener cancelActionListener)
    {
      Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, actionListener)
      .setNegativeButton(android.R.string.cancel, actionListener)
      .setOnCancelListener(cancelActionListener)
      .create();
      dialog.show();
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. When the service plays
     * this playlist, the bar is enabled, scaled to the track duration and wired to seek. Otherwise
     * every control returns to the idle "no track" state and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is none or it shows the no_track text,
                    // so newer text that broadcasts delivered is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        // A position of -1, meaning none known, shows as an empty bar and "0:00";
                        // a duration of -1 likewise shows "0:00".
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    pos = audioService.getDuration();
                    setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the setProgress calls made by the updater and
                        // broadcasts, so only drags seek. Dragging while another playlist plays
                        // moves the label but not the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is set in onCreate and never cleared, so it is used here without a
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs the label to exist. It leaves the label visible so a stop can never freeze it in the
     * hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlay = audioService.getPlaylist();
            if (svcPlay != null) {
                Playlist.checkConsistency();
                // When the service holds something other than the old local playlist, it keeps its
                // own list unless that list is the same as the new one. In that case the position
                // is carried over.
                if (!svcPlay.matches(playlist)) {
                    if (!svcPlay.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise the new playlist is searched for that item, and
                    // then for its URI.
                    int pos = svcPlay.getCurrentIndex();
                    if (pos == -1 ||
                        !AudioItem.areSame(
                            svcPlay.getItem(pos),
                            audioService.getCurrentItem()))
                    {
                        AudioItem svcItem =
                            audioService.getCurrentItem();
                        if (svcItem != null) {
                            pos = newPlaylist.indexOf(svcItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An unknown position (-1) leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new playlist inherits the service's playback state, so it shows correctly
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final class Dialogs {
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Builds the view tree and restores saved state. If the manager is not already loading, it
     * starts loading or expanding, or builds the playlist directly from resources. If a load is in
     * progress, only the flags and the refresh animation are set, and the playlist arrives by
     * broadcast. Binding and receiver registration happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448975_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must exist in the layout; later code uses it without null checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stringsIndex == -1) {
            stringsIndex = AppStrings.getAppNameId(this);
        }
        boolean savedShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore value of members from saved state
            savedShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted fetch counts as a showing dialog, which changes the load timeout
            // chosen below.
            if (gettingTrackInfo != null) {
                savedShowingTrackInfo = true;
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Restores a ringtone action that was waiting on a permission screen when the activity
            // was destroyed.
            permissionRequest = savedInstanceState.getInt("PendingRequestType", -1);
            permissionTrack = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load already running in the manager is not started twice; its broadcast delivers the
        // playlist.
        if (!Audio448975_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio448975_track_types,
                    R.array.Audio448975_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 86,400,000 ms, in normal starts. 0 is passed instead when a track info
                // dialog is showing or being fetched.
                long timeout = (!showingTrackInfo && !savedShowingTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
                startPlaylistLoad(timeout);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.storageKey = "Audio448975/playlist_874712_742675_448975";
                pe = pe.withResources(this,
                        R.array.Audio448975_track_files,
                        R.array.Audio448975_track_titles,
                        R.array.Audio448975_track_descriptions,
                        R.array.Audio448975_track_types);
                pe.source = PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();

                playlist = pe.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio448975_track_types,
                        R.array.Audio448975_track_files);
                // Only a fresh start recomputes this; after recreation the saved flags are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio448975_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Ad stuff.
        //
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects theme colors until onToolbarSwatchReady supplies palette colors.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item stays on the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here because the start and stop animation methods work through
        // it. A request made before the menu existed is honored now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false to the base class's three-argument variant after this menu has been
        // inflated.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches the request code used by requestWriteSettingsAccess. With the grant the
        // pending action moves on to the storage permission step; without it the action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    ensureStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player service with a START action and registers the three local receivers.
     * serviceBinding is set before bindService so that a repeated onStart cannot bind twice.
     * Receivers are created only when their field is null, and onStop nulls them. The closing
     * refresh shows the idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "com.mivorio.dev742675.app874712.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra(
                "com.mivorio.dev742675.app874712.extra.PLAYER_TYPE",
                0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR all
        // go to one receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED triggers a new expansion, and SAVED reloads the file with a one-day limit
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio448975_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                ShuffleMode currentMode = getShuffleMode();

                item = m.findItem(
                    (currentMode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                RepeatMode currentMode = getRepeatMode();
                // OFF is the preset fallback when the switch does not match.
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                item = m.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items set handled to false so that, after changing the mode, the base class still
     * receives them. Repeat items need a playlist, or they fall through to the base class. Share,
     * refresh, current-track and stop are handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off	: {
              setShuffleMode(
                  ShuffleMode.SEQUENTIAL,
                  null);
              handled = false;
              break;
            }
            case R.id.shuffle_mode_on	: {
              setShuffleMode(
                  ShuffleMode.SHUFFLE,
                  null);
              handled = false;
              break;
            }

            case R.id.repeat_mode_off	: {
              if (playlist != null) {
                setRepeatMode(
                    RepeatMode.OFF,
                    null);
              } else {
                handled = false;
              }
              break;
            }
            case R.id.repeat_mode_single	: {
              if (playlist != null) {
                setRepeatMode(
                    RepeatMode.ONE_TRACK,
                    null);
              } else {
                handled = false;
              }
              break;
            }
            case R.id.repeat_mode_all	: {
              if (playlist != null) {
                setRepeatMode(
                    RepeatMode.ALL_TRACKS,
                    null);
              } else {
                handled = false;
              }
              break;
            }

            case R.id.share: {
              // Share text
              String trackInfo = "";
              // A loaded service track is described by its now-playing text plus a shareable URI.
              // Without one, the playlist's current item is formatted by buildListeningText. If
              // both give nothing, the app name is used.
              if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackInfo += getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareableLink()) {
                  if (trackInfo.length() > 0) {
                    trackInfo += " ";
                  }
                  trackInfo += audioItem.uri;
                }
              } else if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                  trackInfo = buildListeningText(playlist.getCurrentItem());
                }
              }
              String shareMessage = trackInfo;
              if (shareMessage.length() == 0) {
                String stationName = AppStrings.getAppName(this, stringsIndex);
                shareMessage = getString(
                    R.string.listening_to,
                    stationName);
              }
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
              break;
            }

            case R.id.refresh: {
              // The scroll position is saved before expansion, so the rebuilt list can return to
              // it.
              saveListState();
              expandPlaylist();
              getEventName();
              getActivityTitleForAnalytics();
              break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
              if (audioService != null) {
                  Intent stopIntent =
                          new Intent(
                                  audioService.getStopAction(),
                                  null,
                                  this,
                                  audioService.getClass());
                  startService(stopIntent);
              }
              break;
            }

            default: {
              handled = false;
            }
        }
        // Unhandled items go to the base class, whose false result is passed on.
        if (!handled) {
          if (!super.onOptionsItemSelected(item)) { return false; }
        }
        return true;
    }

    /**
     * TRACK_INFO copies the stored fields into the dialog each time it is shown. Every section
     * with empty text is hidden along with its heading and divider. GETTING_TRACK_INFO starts the
     * fetch for gettingTrackInfo and later ends in showTrackInfo or in removing the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialogs.TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // an earlier scroll would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case Dialogs.GETTING_TRACK_INFO: {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    // Live streams query their status page through AudioLoader, unless the same
                    // URI failed before, in which case empty info is shown without a request.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            AudioLoader.AudioLoadListener listener = new AudioLoader.AudioLoadListener() {
                                @Override
                                public void onError(String html, int code) {
                                    // A failed load clears the pending item and, on the main
                                    // thread, removes any track info dialog.
                                    gettingTrackInfo = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(Dialogs.TRACK_INFO);
                                            }
                                        });
                                    }
                                    // The url of a stream without a usable status page is kept
                                    // and survives recreation through the saved state.
                                    if (code == AudioLoader.ERROR_BAD_STATUS || code == AudioLoader.ERROR_NO_STATUS_PAGE) {
                                        lastBad7Html = html;
                                    }
                                }

                                @Override
                                public void onLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };
                            AudioLoader task = new AudioLoader(listener);
                            loadTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        // Asset and remote file lookups share a listener that ignores the result
                        // and shows empty info for the item.
                        TrackInfoListener assetListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(audioItem, TrackInfo2.empty());
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(assetListener);
                            loadTask = task;
                            try {
                                String pathSpec = audioItem.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;
                                String filename = pathSpec;
                                // A non-empty playlist folder is prefixed: folder "music" and URI
                                // "a.mp3" open "music/a.mp3" from the assets.
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + pathSpec;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                loadTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AudioItem curItem = audioItem;
                                            showTrackInfo(
                                                    curItem,
                                                    TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(assetListener);
                            loadTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a restore without one: the progress
                    // dialog is removed so it does not stay up.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Dialogs.GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * TRACK_INFO inflates the view once and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel mark it closed. GETTING_TRACK_INFO is an indeterminate
     * progress dialog whose cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Dialogs.TRACK_INFO: { // TrackInfo Dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                return dialog;
            }

            case Dialogs.GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(
                        getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The dialog is removed from within the handler only while a task
                                // is pending.
                                if (loadTask != null) {
                                    loadTask.cancel(true);
                                    loadTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(Dialogs.GETTING_TRACK_INFO);
                                }
                            }
                        });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position and player state at every pause, so the next start restores them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes by ensureStoragePermission. An
     * empty result array, as on an interrupted request, does nothing. The pending action is
     * cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
     * and unbinds if bound or binding. It then unregisters and nulls the receivers so onStart
     * recreates them. View references are dropped and looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Audio448975_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.
                unregisterReceiver(audioServiceReceiver);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference. The blink timer is stopped so
     * it no longer toggles the label.
     */
    @Override
    protected void onDestroy()
    { if (loadTask != null) {
        loadTask.cancel(true);
        loadTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      if (blinkTimer != null)
        blinkTimer.stop();
      super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live dialog view only
     * while the dialog is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState
                        .putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", permissionRequest);
        savedInstanceState.putInt("PendingTrackIndex", permissionTrack);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as -1 for a row that no longer has an adapter position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected decodes. Track info needs an item. The ringtone entry also needs
     * telephony and its enable flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null ||
            !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Dispatches on the group id with the row index taken from the item id. An item id of -1 and
     * unknown groups go to the base class. needsEventAnalytics marks the actions that start
     * playback or a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean needsEventAnalytics = false;
        switch (groupId) {
            case 1:
            {
                // Groups 1 to 3 first secure the write-settings grant, then the storage
                // permission, before setting the sound.
                if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                    ensureStoragePermission(1, itemIndex);
                  } else {
                    requestWriteSettingsAccess(1, itemIndex);
                  }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled) {
                  if (canWriteSettings()) {
                    ensureStoragePermission(2, itemIndex);
                  } else {
                    requestWriteSettingsAccess(2, itemIndex);
                  }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled) {
                  if (canWriteSettings()) {
                    ensureStoragePermission(3, itemIndex);
                  } else {
                    requestWriteSettingsAccess(3, itemIndex);
                  }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String shareMessage = buildListeningText(audioItem);
                            if (shareMessage.length() == 0) {
                              String stationName = AppStrings.getAppName(this, stringsIndex);
                              shareMessage = getString(
                                  R.string.listening_to,
                                  stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                          int stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                      int stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6:
            {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // actual fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(Dialogs.GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11:
            {
                // Downloads a remote, non-live track and then plays it. The service receives a
                // pending play intent carrying the index, player type, playlist id, manager
                // prefix, title and a pending reload of the playlist file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // The two pending intents use separate IdGenerator values as request
                        // codes, so each one stays distinct from other pending intents built on
                        // the same component.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.mivorio.dev742675.app874712.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra(
                            "com.mivorio.dev742675.app874712.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra(
                            "com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                "com.mivorio.dev742675.app874712.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio448975_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra(
                                "com.mivorio.dev742675.app874712.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio448975_PlaylistManager.createLoadIntent(
                            this, "Audio448975_playlist.json");
                        playIntent.putExtra(
                            "com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0);
                        if (autoPlayIntent != null) {
                            needsEventAnalytics = true;
                            // A bound cache service is called directly. Otherwise an equivalent
                            // DOWNLOAD intent starts the service with the same URI and autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                    false,
                                    true,
                                    autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev742675.app874712.extra.FROM_URI",
                                    audioItem.uri);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev742675.app874712.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            // Returns at once, skipping the analytics step, when no pending intent
                            // could be made.
                            return true;
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Plain download without autoplay, for remote non-live tracks only, through the
                // bound service or a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        String url = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(url);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.mivorio.dev742675.app874712.extra.FROM_URI", url);
                            cacheIntent.putExtra(
                                "com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                needsEventAnalytics = true;
                playTrack(itemIndex);
                break;
            }
            case 16: {
                // Pause (16) and stop (17) apply only when the row is the current track of the
                // playlist that the service is playing.
                if (audioService != null && playlist != null) {
                    boolean isCurrTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isCurrTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isCurrTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                // Resets the saved position to 0. For the current track the live player also seeks
                // to 0. For other rows only the cache record changes, and only when the cache
                // service is bound. The list is redrawn so rows show the reset.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean isCurrTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                          playlist.isCurrentIndex(itemIndex);
                    if (isCurrTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Removes the cached copy through the bound service, or otherwise through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(url);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev742675.app874712.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.mivorio.dev742675.app874712.extra.FROM_URI",
                                audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Only actions that start playback or a download reach this step.
        if (needsEventAnalytics) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448975_activity_title);
    }

    /**
     * Routes control clicks by view id. Play hands the playlist to the service and plays its
     * current index. Prev and next go to the service while it plays this playlist; otherwise they
     * only move the local selection and redraw the list. The shuffle icon toggles its mode, and
     * the repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
     * step.
     */
    @Override
    public void onClick(View v) {
        if (v == null) { return; }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            // With no playlist, index 0 is sent.
            int trackIndex = (playlist != null) ?
                    playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE",
                    0);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
        } else {
            if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            } else {
                if (id == R.id.stop) {
                    if (audioService == null) {
                        return;
                    }
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                } else {
                    if (id == R.id.prev) {
                        if (isPlayingCurrentPlaylist()) {
                            Intent playIntent =
                                    new Intent(
                                            audioService.getPreviousAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(playIntent);
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent playIntent =
                                        new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                                startService(playIntent);
                            } else {
                                if (playlist != null) {
                                    playlist.advance(TrackAdvance.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                            }
                        } else {
                            if (id == R.id.indicator_shuffle) {
                                ShuffleMode mode = getShuffleMode();
                                String message = null;
                                if (mode == ShuffleMode.SEQUENTIAL) {
                                    mode = ShuffleMode.SHUFFLE;
                                    message = getString(R.string.audio_shuffle_is_on);
                                } else {
                                    mode = ShuffleMode.SEQUENTIAL;
                                    message = getString(R.string.audio_shuffle_is_off);
                                }
                                setShuffleMode(mode, message);
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    RepeatMode mode = getRepeatMode();
                                    switch (mode) {
                                        case OFF: {
                                            setRepeatMode(
                                                    RepeatMode.ONE_TRACK,
                                                    getString(R.string.repeating_current_song));
                                            break;
                                        }
                                        case ONE_TRACK: {
                                            setRepeatMode(
                                                    RepeatMode.ALL_TRACKS,
                                                    getString(R.string.repeating_all_songs));
                                            break;
                                        }
                                        case ALL_TRACKS: {
                                            setRepeatMode(
                                                    RepeatMode.OFF,
                                                    getString(R.string.repeat_is_off));
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies playlist results from the manager. LOADED and EXPANDED swap in the manager's
     * playlist but keep the stored shuffle and repeat modes, sync it into the service and refresh
     * the views. LOADED also saves it back and restores the blink state; EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Stays true when the service exists and holds either no playlist or this
                // activity's playlist. In that case the service is pointed at the new playlist
                // after the swap.
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                // If there's a loaded playlist from PlaylistManager,
                // use it.
                Playlist loadedPlaylist =
                    Audio448975_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved again so the file carries the modes just reapplied.
                    savePlaylistToFile();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            // Playlist file couldn't be read.
            if ("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
                return;
            }
            // No save is needed here, because expandPlaylist asked the manager to save after
            // expanding.
            if ("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();
                // Replace the old playlist with the loaded
                // playlist from PlaylistManager,
                Playlist loadedPlaylist =
                        Audio448975_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Saved the loaded playlist.
            if ("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                return;
            }
            if ("com.mivorio.dev742675.app874712.Audio448975.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only an expansion error changes the UI, by stopping the animation. valueOf
                // throws if the status text is not a PlaylistStatus name.
                String statusStr = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives both SetRingtoneService outcomes and returns without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
              return;
            }
            if ("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(intentAction)) {
              return;
            }
        }
    }

    /**
     * Mirrors service broadcasts into the views, but only while the service plays this activity's
     * playlist; anything else is dropped first. STATE_CHANGED switches on the state and then
     * redraws the list so row indicators follow. The other actions update position, title or error
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { super(); }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackStateStr =
                        intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState =
                        PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    // Preparing shows the pause button at once and clears the position, before any
                    // audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // position loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                        String text = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. Text arriving while the service is stopped is
                        // shown blank unless the title currently reads no_track.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        setTrackTitle(text);
                    } else {
                        if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(intentAction)) {
                        } else {
                            if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(intentAction)) {
                                // Service errors take the title slot; a null message leaves the
                                // title unchanged.
                                String text = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
                                if(text != null) {
                                    setTrackTitle(text);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
      public AudioCacheServiceReceiver() { super(); }

      @Override
      public void onReceive(Context context, Intent intent) {
      }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and the service's
     * playback state, on a background thread. The activity field must be assigned before execute,
     * because doInBackground reads it first. The result tells onPostExecute whether any record
     * changed, and the list is redrawn only then.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
      Audio448975 activity;
      public CacheSyncTask() {}

      @Override
      protected final Object doInBackground(Object[] params) {
        Playlist currentPlaylist = activity.playlist;
        boolean stateChanged = false;
        if (currentPlaylist != null && activity.audioCacheService != null) {
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
          if (activity.audioService != null) {
            boolean curTrackIsPlaying = activity.playlist.isSameAs(
                    activity.audioService.getPlaylist());
            // When another playlist is playing, AudioItem.empty() stands in for the service item,
            // so no row is treated as the current track.
            AudioItem svcItem = curTrackIsPlaying ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); ++i) {
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem == null) { continue; }
              String fromUri = audioItem.uri;
              boolean currTrack = audioItem.isSameTrack(svcItem);
              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                // A downloaded flag survives only while caching is enabled and the file exists.
                // For example, a deleted file clears the flag.
                if (cacheItem.downloaded) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setFlag(fromUri, false);
                    stateChanged = true;
                  }
                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                  }
                  stateChanged = true;
                }
                CacheState cacheState = cacheItem.state;
                // With auto-download on, queued items are fetched when they are remote and not
                // live.
                if (autoDownload && cacheState == CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if ((cacheState == CacheState.PLAYING ||
                        cacheState == CacheState.STREAMING) &&
                        (!curTrackIsPlaying || !currTrack))
                {
                  activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                  stateChanged = true;
                }
              }
              // The current track takes its state from the service: playing becomes STREAMING or
              // PLAYING, and paused becomes PAUSED. Any other state leaves the record unchanged.
              if (curTrackIsPlaying && currTrack) {
                CacheState newState;
                if (activity.audioService.isPlaying()) {
                  newState = activity.audioService.isStreaming() ?
                      CacheState.STREAMING : CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(fromUri, newState);
                stateChanged = true;
              }
            }
          } else {
            // Without a service only the file checks run; playback states are not touched.
            int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); ++i) {
              AudioItem audioItem = activity.playlist.getItem(i);
              if (audioItem == null) { continue; }
              String fromUri = audioItem.uri;
              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.downloaded) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setFlag(fromUri, false);
                } else {
                  if (cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                  }
                }
                stateChanged = true;
              }
            }
          }
        } else if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        // Boxed because the raw AsyncTask passes Object results.
        return new Boolean(stateChanged);
      }


      @Override
      protected final void onPostExecute(Object result) {
        Boolean stateChanged = (Boolean) result;
        // A cancelled task or unchanged state skips the redraw.
        if (isCancelled() || !stateChanged) { return; }
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.
                  recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

      @Override
      protected final void onCancelled() {
      }
    }
}
