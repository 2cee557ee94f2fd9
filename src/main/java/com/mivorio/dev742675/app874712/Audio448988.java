/*
 * Runs a screen that lists a playlist of audio tracks and drives a bound AudioService with play,
 * pause, stop, previous, next, shuffle and repeat controls. The playlist comes from
 * Audio448988_PlaylistManager, which answers LOAD, EXPAND and SAVE intents with local broadcasts
 * that PlaylistManagerReceiver handles. When the list is not expandable, it is built directly from
 * resource arrays instead. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts and through direct queries on the service bound in onStart, and these refresh the
 * seek bar, time labels, title and play/pause buttons. Shuffle and repeat choices are stored in
 * preferences and copied onto both the local and the service playlist. A row's context menu offers
 * setting a track as a system sound through a permission chain ending in SetRingtoneService,
 * sharing it, and a track info dialog filled by background loaders.
 */
package com.mivorio.dev742675.app874712;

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
 * Will show a list of audio tracks.
 */
public class Audio448988 extends MivorioActivity
    implements View.OnClickListener,
    	PlaylistAdapter.ItemClickListener,
    	PlaylistAdapter.ItemContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable returns its answer for this activity
     * and the key "material".
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Handles taps on the control bar. Play, pause and stop are sent to the service as start
     * intents whose actions come from the service itself, and they do nothing until the service is
     * bound. Previous and next go to the service only when it plays this playlist. Otherwise they
     * just move the local current index and redraw the list, so the next Play starts from the new
     * row.
     */
    @Override
    public void onClick(View view) {
    	// A null view is ignored rather than failing on getId.
    	if (view == null) {
    		return;
    	}
        int viewId = view.getId();
        
        switch (viewId) {
            case R.id.play: {
                // Attempt to play the current index
                if (service != null) {
                    // Play always hands this playlist to the service first, so pressing Play while
                    // the service holds another list switches it to this one.
                    service.setPlaylist(playlist);
                    // startIndex is reset to 0 on every hand-over in this class; the row to play
                    // travels in the TRACK_INDEX extra instead.
                    service.startIndex = 0;
                    final Intent playIntent = new Intent(service.getPlayAction(), null, Audio448988.this, service.getClass());
                    // The index falls back to 0 only when there is no playlist. Otherwise the
                    // list's current index is used, which previous and next may have moved while
                    // nothing was playing.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            
            case R.id.pause: {
                if (service != null) {
                    final Intent pauseIntent = new Intent(service.getPauseAction(), null, Audio448988.this, service.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            
            case R.id.stop: {
                if (service != null) {
                    final Intent stopIntent = new Intent(service.getStopAction(), null, Audio448988.this, service.getClass());
                    startService(stopIntent);
                }
                break;
            }
            
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(service.getPreviousAction(), null, Audio448988.this, service.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // The service is not playing this list, so only the highlighted row moves.
                    // notifyDataSetChanged redraws every row because the old and new positions are
                    // not passed to the adapter.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio448988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(service.getNextAction(), null, Audio448988.this, service.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio448988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            
            case R.id.indicator_shuffle:
                // Shuffle is a two-state toggle; the current value is read back from preferences,
                // not from the button image.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
                
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two
                // taps starting from OFF leave ALL_TRACKS and show the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver serviceReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    /**
     * Play and pause share one slot in the bar; updatePlayPauseButtons makes one of them VISIBLE
     * and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text written to the title. It is compared with the no_track string to decide whether
     * new text may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * The list this screen shows. onServiceConnected may replace it with the very object the
     * service holds, so changes made on either side are seen by both.
     */
    private Playlist playlist;
    /**
     * -1 means not yet filled. onCreate sets it once from AppStrings.getAppNameId, and the share
     * paths pass it to AppStrings.getAppName.
     */
    int defaultColor = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, or -1 for none. The first place that has both
     * a playlist and a bound service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, that same place plays track 0 instead; the flag is cleared once it has been used.
     */
    private boolean pendingRefresh;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding;
     * every use checks it for null.
     */
    private AudioService service;
    private int toolbarColor;
    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading through the manager and building the list in place, and whether onStop saves the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 should be visible. It is kept across recreation so the playlist load can
     * pass a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The refresh action, held only when the menu keeps it; null before the menu exists or when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; set when the list is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Uses the refresh item's expanded action view as a busy indicator. The flag is set first and
     * cleared only if the item exists, so a call made before the menu is built stays pending for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
    	progressPending = true;
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    		progressPending = false;
    	}
    }

    /**
     * Collapses the indicator if the item exists and drops any deferred request in every case, so
     * a later menu build does not show a stale spinner.
     */
    private void hideRefreshProgress() {
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	progressPending = false;
    }

    /**
     * Set true when a configuration change retains state, and false in onPause.
     */
    private boolean resumed;

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Receives the AudioService once bindService connects. The service is taken from the binder's
     * serviceRef, and then the UI is refreshed. Next, the activity's and the service's playlists
     * are reconciled, and any pending auto-play is started. The icons are set last, from the
     * stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The reference read here can be null, so every use below checks it instead of
            // assuming the service is available.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this list starts the blinker, so the current time flashes until
            // a Preparing, Stopped or Playing broadcast calls showControls.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && service != null) {
            	// If the service has no list or an empty one, it gets this list without starting
            	// playback. If it holds the same list, the activity switches to the service's
            	// instance and points the adapter at it. A different list in the service is left
            	// alone.
            	Playlist spl = service.getPlaylist();
            	if (spl == null || spl.size() == 0) {
            		service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
            	} else if (playlist.isSameAs(spl)) {
            		playlist = spl;
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    PlaylistAdapter pla = (PlaylistAdapter)playlistView.getAdapter();
                    if (pla != null) {
                    	pla.setPlaylist(spl);
                    }
            	}
                // The auto-play request is consumed only when a playlist exists. If the list is
                // still loading, the value stays until refreshList runs after PLAYLIST_LOADED.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Stored preferences take precedence in getShuffleMode and getRepeatMode, so the icons
            // follow them rather than the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    
    // Progress indicator
    
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private final Handler handler = new Handler();
    
    /**
     * Each tick flips the current time label between visible and invisible. The first tick hides
     * it, because blinkOn starts false. showControls stops the timer and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = ! blinkOn;
            }
        }
    });
    
    /**
     * Copies the service position into the seek bar and time label. It then reposts itself one
     * second later while the service is still playing. Once playback pauses or stops the loop
     * ends, and a later updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null && seekBar != null) {
                int pos = service.getPosition();
                String timeText = null;
        
                // A position of -1 is shown as "0:00" rather than as a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    timeText = "0:00";
                }
                
                setCurrentTime(timeText);
                
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * statusText is stored even when the title view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; the cached view is also the one that the blinker and
     * showControls act on.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The blinker stops only once the current-time view has been found, and the label is made
     * visible at the same moment, so a stop never leaves it hidden mid-blink.
     */
    private void showControls() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * True only when the service is bound, a local list exists and Playlist.isSameAs reports that
     * the service plays it. Controls that act on the service's position check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()));
    }
    
    /**
     * Start values until applyToolbarTheme runs. iconColor paints active controls and text, and
     * tintColor paints shuffle and repeat while they are off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Chooses the colours for the control bar. An argument of -1 means no accent was given, so the
     * foreground colour of the toolbar_theme attribute is used. If that attribute does not
     * resolve, iconColor keeps its previous value. Each view lookup is null-checked because the
     * controls stub may not have inflated.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int defaultThemeRes = ThemeUtils.resolveResourceId(Audio448988.this, R.attr.toolbar_theme);
            if (defaultThemeRes != 0) {
                Context themedContext = ThemeUtils.createThemedContext(Audio448988.this, defaultThemeRes);
                color = ThemeUtils.getForegroundColor(themedContext);
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        // tintColor starts from iconColor and becomes the theme's inactive shade of it only when
        // the theme resolves.
        tintColor = iconColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
	        Context themedContext = ThemeUtils.createThemedContext(Audio448988.this, themeRes);

	        tintColor = ThemeUtils.getInactiveColor(themedContext, iconColor);
        }
        
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // repaint them with iconColor when their mode is on.
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }
    
    /**
     * Preferences file for shuffle and repeat; it is separate from getPreferences, which holds the
     * scroll position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev742675.app874712.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The stored preference wins. The playlist and service are consulted only when the preferences
     * object is null, and SEQUENTIAL is the final default. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ps = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)  {
            ps = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (ps == null) {
	        if (playlist != null) {
	            return playlist.shuffleMode;
	        } else if (service != null) {
	            return service.getShuffleMode();
	        } else {
	            ps = Playlist.ShuffleMode.SEQUENTIAL;
	        }
        }
        
        return ps;
    }
    
    /**
     * Same precedence as getShuffleMode, with OFF as both the stored default and the final
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)  {
            rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (rm == null) {
	        if (playlist != null) {
	            return playlist.repeatMode;
	        } else if (service != null) {
	            return service.getRepeatMode();
	        } else {
	            rm = Playlist.RepeatMode.OFF;
	        }
        }
        
        return rm;
    }

    /**
     * Applies a mode to the local and the service list, repaints the icon, stores the mode and
     * shows the message if one is given. The local list is shuffled first. The service list is
     * shuffled only when there is no local list or hasSameOrder reports a different order.
     * Switching to SEQUENTIAL changes only the mode field and keeps the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist spl = null;
        if (service != null) {
            spl = service.getPlaylist();
        }
        if (spl != null) {
            spl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !spl.hasSameOrder(playlist)) {
                    spl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is in place for any getShuffleMode
                // call that follows.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode and the local list through its field, so both
     * agree. The mode is then stored and shown as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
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
     * SEQUENTIAL restores the shuffle image and uses the inactive tint, while SHUFFLE keeps the
     * image and uses iconColor. If the view is missing because the controls did not inflate, the
     * method returns at once.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            color = tintColor;
                break;
            
            case SHUFFLE:
	            color = iconColor;
                break;

            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
	/**
	 * ONE_TRACK switches to the repeat-one image. OFF and ALL_TRACKS share the plain repeat image
	 * and are told apart by colour: tintColor for OFF and iconColor for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            color = tintColor;
                break;

            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            color = iconColor;
                break;
            
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	            color = iconColor;
                break;

            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Reuses one Toast, so a quick series of shuffle or repeat taps replaces the text on screen
     * instead of queuing several toasts. Null or empty messages are ignored, which is how the menu
     * paths show no feedback.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio448988.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    private Toast toast = null;
    
    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other type
     * throws, but setAsSound is only called with these three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Codes 1 to 3 serve both as sound request types and as runtime permission request codes, and
     * onRequestPermissionsResult maps them back to RingtoneManager types. 50 marks the return from
     * the system write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * The pending sound request survives the permission dialogs and the settings screen; -1 means
     * none. Both fields are saved in onSaveInstanceState and always reset together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Stores the pending request and asks the user before opening the system write-settings screen
     * for this package. Declining or cancelling clears the pending request; accepting leaves it
     * for onActivityResult to resume.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives OK and Cancel the same listener, so the value of
                        // which tells them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev742675.app874712"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    
    /**
     * Only REQUEST_WRITE_SETTINGS is handled. The result code is not consulted; canWriteSettings
     * reads the permission again, and a grant resumes the stored request through the storage
     * permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. With the permission
     * granted, the sound is set at once and the pending request is cleared. Otherwise a runtime
     * request is made with requestCode, and onRequestPermissionsResult completes it using
     * pendingTrackIndex. When the system advises a rationale, the request waits behind a confirm
     * dialog.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Permission already set
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Permission not set
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio448988.this,
                                        		new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }
    
    /**
     * Before API 23 writing system settings needs no runtime grant, so the result stays true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     * The result hides the ringtone entry and refuses ringtone requests on devices without a phone
     * radio.
     */
    private boolean hasTelephony() {
    	TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean phone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    	return phone;
    }

    /**
     * Finishes a storage permission request started by setSoundWithPermission, and an empty
     * results array counts as denied. The pending request is cleared afterwards in every case,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * One listener serves both buttons; a back press or an outside tap goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cl) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(s);
    	builder.setPositiveButton(android.R.string.ok, listener);
    	builder.setNegativeButton(android.R.string.cancel, listener);
    	builder.setOnCancelListener(cl);
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony when the type is ringtone. Each failure shows a toast for that
     * case. On success SetRingtoneService receives the item, the playlist folder and the type and
     * does the work, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
	            if (item != null) {
	            	if (item.trackType.isLiveStream()) {
	            		Toast.makeText(Audio448988.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	            		
	            	} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
	            		Toast.makeText(Audio448988.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	} else {
		            	Intent setSoundIntent = new Intent(Audio448988.this, SetRingtoneService.class);
		            	setSoundIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_ITEM", item);
		                setSoundIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                setSoundIntent.putExtra("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_TYPE", type);
		                startService(setSoundIntent);
	            	}
	            } else {
	                Toast.makeText(Audio448988.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(Audio448988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Rebuilds the control bar from the service. When the service plays this list, the seek range
	 * is set to the track duration and the position and total are shown. The one-second progress
	 * loop starts while the track plays. Otherwise everything resets to the idle no_track state
	 * and blinking stops.
	 */
	private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    
                    // titleView is null after playTrack or onStop, which forces the new
                    // now-playing text in. Otherwise only an unset or no_track title is replaced,
                    // so a title set by an error broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    
                    String timeText = null;
                    int seekProgress = service.getPosition();
                    
                    // -1 from the service means no position, so the bar and the label show zero.
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        timeText = TimeFormatter.format(seekProgress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    
                    int duration = service.getDuration();
                    // A duration of -1 shows "0:00"; the bar maximum above was set from the raw
                    // value.
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeText);
                    
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                    
                // Only drags by the user seek, and only while this list is still the one playing;
                // the label follows the thumb either way. setProgress calls from the progress loop
                // arrive with fromUser false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Update indicators
                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                showControls();
                // Redraws every row after the reset to idle.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Pause is shown only when the service is playing and the list is this one. While another list
     * plays, this screen still shows Play, because pressing it hands this list to the service.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448988_activity_title);
    }

    
    /**
     * Registered in onStart for the two SetRingtoneService results; both are accepted without any
     * change to this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No need to do anything
            } else if ("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR".equals(action)) {
                // No need to do anything
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Turns playback broadcasts into UI updates. Nothing happens unless the service plays this
     * list, so broadcasts about another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name; valueOf throws for any
                // other value and for null.
                final String value = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.STATE");
                intent.getIntExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing already shows the pause button and clears the position, so the bar
                    // starts from zero for the new track.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showControls();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showControls();
                        // A no_track title is kept and any other title is blanked, so the bar
                        // shows nothing rather than the name of a stopped track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    
                    case Playing:
                        // A full refresh restarts the progress loop, which ended when the track
                        // paused or stopped.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        showControls();
                        break;

                    // Pausing shows Play and starts the blinking time; showControls in the other
                    // states stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so their indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0, and the position is shown only when the seek bar is
                    // present.
                    int pos = intent.getIntExtra("com.mivorio.dev742675.app874712.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED".equals(action)) {
                // Currently we don't care.
            } else if ("com.mivorio.dev742675.app874712.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev742675.app874712.extra.ERROR_MESSAGE");
                // The error replaces the title. updatePlaybackUi then keeps it until a new track
                // is played or the screen resets to no_track.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache record of each playlist item with the files on disk and with the
     * service's playback, off the main thread. It reads everything through activity, which must be
     * set before execute. The Boolean result tells onPostExecute whether rows need redrawing.
     * Cancelling stops the item loop and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio448988 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (! this.isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Update states to match service playback state and verify that cached files still exist
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean isAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, entries also get playback states. Without one, only the
                // downloaded flag and the DOWNLOADED state are made to agree with the files.
                if (activity.service != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When another list is playing, each row is compared with AudioItem.empty()
                    // instead of a playing item.
                    AudioItem currentItem = (isPlayingThisPlaylist) ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++ i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem info = activity.cacheService.getItem(uri);

                            // A flagged entry whose file is gone, or whose caching is disabled,
                            // loses the flag. An unflagged DOWNLOADED entry gains the flag when
                            // caching is on and the file exists, and otherwise drops to NONE. For
                            // example, a downloaded entry whose file was deleted gets setFlag
                            // false, and changed becomes true.
                            if (info.downloaded) {
                                if (!(keepCachedFiles && activity.isCachedFileAvailable(info.fileName))) {
                                    // File missing so do not set to cached
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCachedFiles && activity.isCachedFileAvailable(info.fileName)) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = info.state;

                            // With auto-download on, queued remote items that are not live streams
                            // start downloading.
                            if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && ! item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (! isPlayingThisPlaylist || ! isCurrent)) {
                                // Can't be playing if not this playlist or not this track
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state comes from the service: STREAMING or PLAYING
                        // while playing, and PAUSED when paused. Any other service state leaves
                        // the entry unchanged.
                        if (isPlayingThisPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.service.isPlaying()) {
                                newState = (activity.service.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.service.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++ i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem info = activity.cacheService.getItem(uri);
                            if (info.downloaded) {
                                if (keepCachedFiles && activity.isCachedFileAvailable(info.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(uri, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepCachedFiles && activity.isCachedFileAvailable(info.fileName)) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return new Boolean(changed);
        }
    }

    /**
     * Tears down what onStart set up: the cache task is cancelled, the service is unbound and the
     * three receivers are unregistered. Before that, an expandable list is saved unless the
     * manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio448988_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // bindPending covers a bind that was issued before onServiceConnected arrived, so that
        // connection is released too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are stored on every pause, before the activity can
        // be stopped.
        savePlaylistState();
        resumed = false;
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist loaded) {
        if (service != null && loaded != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // This check applies when matches reports a difference from the activity's list.
                // If the service list is not even the same list as the loaded one, the method
                // returns without handing anything over. Otherwise the loaded copy takes over the
                // service's position.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service list's index is trusted only if it points at the item the
                    // service is playing. Otherwise the playing item is looked up in the loaded
                    // list, first as an item and then by uri. For example, index 3 with the
                    // playing item at position 5 of the loaded list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves that list's current
                    // index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list carries the service's playback state so its rows can show it.
                loaded.playbackState = service.getState();
            }
            service.setPlaylist(loaded);
            service.startIndex = 0;
        }
    }
    
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the stored modes, sync it with the service and redraw. NOT_LOADED
     * falls back to expanding from resources. ERROR only stops the refresh indicator after a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service gets the new list only when it
                // has no list or was playing the old local one, never when it plays another list.
                boolean updateService = !(service == null
                        || (service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)));

                // Retains playlist state between loads
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio448988_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved straight back with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load returned no list. expandPlaylist builds one from the resource arrays,
                // and the manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(service == null
                        || (service.getPlaylist() != null && !service.getPlaylist().isSameAs(playlist)));

                // Retains playlist state between loads
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio448988_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the indicator stops after every
                // expansion.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The first test is implied by the second, so this branch runs only for ERROR. The
                // STATUS extra must name a PlaylistStatus constant.
                String stringStatus = intent.getStringExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(stringStatus);
                    switch (pls) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * For example, title "Song", album "A", artist "B" and no year gives "Song (A, B)". A
     * shareable item adds a space and its uri, and with no title the uri is used alone. A
     * non-empty result is wrapped in listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                
                // Details are joined in album, artist, year order, with ", " before every part
                // after the first. For example, title "Song" with only year "1999" gives "Song
                // (1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";
                    
                    if (haveAlbum) {
                        details += album;
                        
                        if (haveArtist) {
                            details += ", " + artist;
                        }

                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;

                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    
                    title = details + ")";
                }
                
                if (item.isShareableLink()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

		final String msg = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return msg;
	}

	private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Keeps cacheService and cacheBound in step with the binding; a disconnect also drops
     * progressTracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            // The service's file is switched to "audio_cache.dat" before mergeAndDelete is called
            // with this screen's "Audio448988_cache.dat".
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio448988_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            progressTracker = null;
        }
    };

    // Page state
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by showTrackInfo and saved in onSaveInstanceState so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll position.
     */
    private View infoView;
    /**
     * Item whose info is being fetched; when non-null, dialog 3 starts or resumes a fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Loader in flight; it is cancelled by dialog 3's cancel listener and in onDestroy.
     */
    TrackInfoTask fetchTask;
    /**
     * Set by AudioLoader's onError for a bad or missing status page. It is volatile so the value
     * written in that callback is visible to hasNewHtml on the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Called when a loader finishes. The work is posted to handler, which was created with the
     * activity, so the dialog changes run on that thread whatever thread calls this. It closes
     * dialog 3, composes the title and station text, and opens dialog 2. With a null info, or the
     * TrackInfo2.empty() instance (compared by reference), only the item's title is used and there
     * is no station text.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        fetchTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem fitem = item;
            final TrackInfo2 finfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    
                    String shoutcastInfo;
                    
                    if (finfo != null && finfo != TrackInfo2.empty()){
                        final String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the dialog title is the item title, a blank line, and
                        // then the song. For example, "Radio" and "Tune" give "Radio", two line
                        // breaks, then "Tune".
                        if (finfo.getSongTitle().length() > 0) {
                            trackInfoTitle = fitem.title + lineSeparator + lineSeparator + finfo.getSongTitle();
                        } else {
                            trackInfoTitle = fitem.title;
                        }

                        // A status of 0 is reported as offline and any other value as online;
                        // listener counts and bitrate follow on separate lines.
                        shoutcastInfo = getString(finfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_current_listeners,
                                        finfo.currentListeners,
                                        finfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                        finfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        finfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        finfo.bitrate);
                    } else { // No track info
                        trackInfoTitle = fitem.title;
                        shoutcastInfo = "";
                    }
                    
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fitem.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(fitem.uri);
                }
            });
        }
    }
    
    /**
     * True when the string is non-null and differs from the last value recorded as a bad status
     * page.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }
    
    // Start activity setup
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: onStart's receivers need the broadcast manager, and the controls
        // stub must inflate before its buttons can be found and wired. The playlist is then either
        // requested from the manager or built in place. Colours are applied last, once every view
        // exists.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448988_activity_title);
        
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout file.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                // There was a problem inflating the view.
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the list's own size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppStrings.getAppNameId(this);
        }

        // True when the info dialog was open or a fetch was pending at save time. In either case
        // the playlist is loaded with a max age of 0 instead of 86400000.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission flow interrupted by recreation can then resume in onActivityResult or
            // onRequestPermissionsResult.
            permissionRequestCode = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        final Intent startIntent = getIntent();

        if (startIntent != null) {
            // AutoPlayTrack asks to play that row once the list and the service are both ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Request a playlist

        pendingRefresh = false;

        // If the manager is already loading or expanding, for example after recreation mid-load,
        // no new request is sent, and the pending result will deliver the list.
        if (! Audio448988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio448988_track_types, R.array.Audio448988_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
                // PlaylistManagerReceiver handles.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio448988/playlist_874712_742675_448988";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio448988_track_files,
                        R.array.Audio448988_track_titles, R.array.Audio448988_track_descriptions,
                        R.array.Audio448988_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreated activity has already restored
                // them from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio448988_track_types, R.array.Audio448988_track_files);
            }
            if (Audio448988_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme's toolbar colour; onToolbarSwatchReady repaints
        // later with the real accent.
        applyToolbarTheme(-1);
    }
    
    @Override
    protected void onStart() {
        // Binds the service and registers the three receivers, each guarded so that nothing is
        // done twice. The final updatePlaybackUi usually runs before the service connects and so
        // shows the idle state; onServiceConnected refreshes again.
        super.onStart();
        
        // Establish communications with player and manager
        playerType = PodcastPreferences.getPlayerType(Audio448988.this);

        if (! serviceBound && ! bindPending) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindPending = true;

            final Intent serviceIntent = new Intent("com.mivorio.dev742675.app874712.audio.action.START", null, Audio448988.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.mivorio.dev742675.app874712.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev742675.app874712.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev742675.app874712.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev742675.app874712.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev742675.app874712.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev742675.app874712.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        
        updatePlaybackUi();
    }

    /**
     * Stores the first fully visible row, plus the list's state and current index, in the
     * activity's own preferences. NO_POSITION, when no row is fully visible, is saved as 0.
     * refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        int topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topPos == RecyclerView.NO_POSITION) {
        	topPos = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
	        	ed.putInt("listIndex", topPos);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
	        	}
	        	ed.commit();
	        }
        }
    }
    
    private CacheSyncTask cacheTask;
    
    /**
     * Set only in onServiceConnected; bindPending covers the gap between bindService and that
     * callback.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Feature switches for the context menu and the share action. All start enabled, and they
     * decide which entries are added and handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioCacheService cacheService;
    
    private LocalBroadcastManager broadcastManager;
    
    private CacheServiceHandle progressTracker;
    
    /**
     * On the first call this attaches an adapter; later calls point the existing adapter at the
     * current playlist. It then restores the saved scroll row and consumes a pending auto-play if
     * the service is already bound.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448988));
        }  else {
        	PlaylistAdapter pla = (PlaylistAdapter)playlistView.getAdapter();
        	if (pla != null) {
        		pla.setPlaylist(playlist);
        	}
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(service.getPlaylist());
                // Same rule as the pendingRefresh case: play when the service is stopped, or when
                // it is paused on another list.
                if (service.isStopped() || service.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                // The && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different list. A service paused on this same list is
                // left alone. Either way the request is used up.
                boolean isSamePlaylist = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }
    
    /**
     * Moves the list's current index, hands the list to the service and sends a play intent for
     * the row. Nothing is sent unless the adapter yields an item at that position and the service
     * is bound. Clearing titleView makes updatePlaybackUi replace the title with the new track's
     * text. If the binding is gone, the play intent also serves as the bind intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter pla = (PlaylistAdapter)playlistView.getAdapter();
        if (pla != null) {
        	item = (AudioItem)pla.getItem(position);
        }

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);

            Intent playIntent = new Intent(service.getPlayAction(), null, Audio448988.this, service.getClass());
            playIntent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleView = null;
            if (! serviceBound) {
            	bindPending = true;
            	bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
            	updatePlaybackUi();
            }
        }
    }
    
    /**
     * Asks the manager to load the saved list file, with the age limit sent as MAX_AGE_MILLISECS.
     * Callers here pass 86400000 or 0.
     */
    private void loadPlaylist(long timeMilliseconds) {
        Intent playlistIntent = new Intent("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.action.LOAD", null, Audio448988.this, Audio448988_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448988_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.MAX_AGE_MILLISECS", timeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The playlist is placed in the manager before the SAVE intent is started, so it is already
     * there when that intent is handled.
     */
    private void savePlaylist() {
    	Intent playlistIntent = new Intent("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.action.SAVE", null, Audio448988.this, Audio448988_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448988_playlist.json");
        Audio448988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with a list built only from this screen's storage key, modes and owner. It
     * then sends the resource array ids so the manager fills the list and saves it. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
    	Intent playlistIntent = new Intent("com.mivorio.dev742675.app874712.Audio448988.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448988_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio448988/playlist_874712_742675_448988";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

    	Audio448988_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448988_track_files);
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448988_track_titles);
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448988_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448988_track_types);
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.FILENAME", "Audio448988_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev742675.app874712.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(playlistIntent);
    	showRefreshProgress();
    }

    /**
     * Share is pinned as an always-visible action. Refresh stays only when the list is expandable,
     * and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
            	showRefreshProgress();
            }
        } else {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
    }
    
    /**
     * Shuffle items leave handled false, so after the mode changes the superclass also sees the
     * item. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            	// The scroll position is saved before expanding so refreshList can return to it
            	// when the new list arrives.
            	savePlaylistState();
            	expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null) {
                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
                
            // Share text prefers the service's now-playing text, wrapped in listening_to unless it
            // reads no_track, plus the uri of a shareable current item. For example, "Song" with a
            // shareable uri gives the listening_to text, a space, then the uri. Without a service
            // track, the list's current item is formatted. Empty text falls back to listening_to
            // with the app name.
            case R.id.share:
                String stext = "";
                if (service != null && service.hasTrack()) {
                    String nowplayingText = service.getNowPlayingText();
                    if (nowplayingText != null && nowplayingText.length() > 0
                            && ! nowplayingText.equals(getString(R.string.no_track))) {
                    	String msg = getString(R.string.listening_to, nowplayingText);
                        stext = msg;
                    }
                    
                    AudioItem item2 = service.getCurrentItem();
                    if (item2 != null && item2.isShareableLink()) {
                        if (stext.length() > 0) {
                            stext += " ";
                        }

                        stext += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stext = formatNowPlaying(playlist.getCurrentItem());
                }

                if (stext.length() == 0) {
                    final String msg = getString(R.string.listening_to, AppStrings.getAppName(this, defaultColor));
                    stext = msg;
                }
                
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, stext);
                startActivity(sendIntent);
                
                handled = true;
                break;
                
            case R.id.stop:
                if (service != null) {
                    final Intent stopIntent = new Intent(service.getStopAction(), null, Audio448988.this, service.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
                
        }

        if (handled) {
            return true;
        }
        
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
            
        return false;
    }

    /**
     * Each time the menu opens, this checks the submenu entries that match the stored shuffle and
     * repeat modes. Any mode other than ALL_TRACKS or ONE_TRACK checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId = 0;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	SubMenu submenu = item.getSubMenu();
        	if (submenu != null) {
                Playlist.ShuffleMode ps = getShuffleMode();
                itemId = (ps == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu submenu = item.getSubMenu();
        	if (submenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (rm) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                        
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
        	}
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Cancels a running info fetch and stops the blinker so neither touches the screen after it is
     * destroyed. The service reference is dropped here, not in onStop.
     */
    @Override
    protected void onDestroy() {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        
        pendingItem = null;
        
        service = null;
        if (blinker != null)
            blinker.stop();
        
        super.onDestroy();
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the bar's background alone. The accent always reaches
     * applyToolbarTheme, where -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, as added
     * in onCreateItemContextMenu. When the write-settings permission is missing, the sound actions
     * first ask for it; otherwise they go to the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        
        switch (item.getGroupId()) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                } else {
                    requestWriteSettings(REQUEST_SET_RINGTONE, position);
                }
            }
            break;
            
        case 2: // Notification
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                } else {
                    requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                }
            }
            break;
            
        case 3: // Alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(REQUEST_SET_ALARM, position);
                } else {
                    requestWriteSettings(REQUEST_SET_ALARM, position);
                }
            }
            break;
            
        case 4: // Share name and link
            if (shareEnabled) {
                Intent myIntent = null;
                if (playlist != null) {

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String stext = formatNowPlaying(audioItem);
                        if (stext.length() == 0) {
                        	final String msg = getString(R.string.listening_to, AppStrings.getAppName(this, defaultColor));
                            stext = msg;
                        }

                        myIntent = new Intent(Intent.ACTION_SEND);
                        myIntent.setType("text/plain");
                        myIntent.putExtra(Intent.EXTRA_TEXT, stext);
                    } else {
                        Toast.makeText(Audio448988.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    
                } else {
                    Toast.makeText(Audio448988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (myIntent != null) {
                    startActivity(myIntent);
                }
            }
            break;

        // Dialog 3 does the fetching in onPrepareDialog, using pendingItem.
        case 6: // Show info
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Builds a PendingIntent that plays the row through AudioService once the download is
        // ready. It carries the playlist id, the manager prefix, the title, and a second
        // PendingIntent that reloads the playlist file. Two IdGenerator values keep the two
        // request codes apart. A bound cache service takes the request directly; otherwise
        // AudioCacheService is started with the DOWNLOAD action.
        case 11: // Download and play
            if (playlist != null) {
                audioItem = playlist.getItem(position);

                // File caching only works on file-type sources
                if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream()) {
                    int requestId = IdGenerator.next();
                    Playlist currentList = playlist;
                    String title = audioItem.title;

                    final Intent intent = new Intent("com.mivorio.dev742675.app874712.audio.action.PLAY", null, Audio448988.this, AudioService.class);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_ID", currentList.id);
                    }
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_MANAGER_PREFIX", Audio448988_PlaylistManager.getPrefix());
                    if (title != null && ! title.isEmpty()) {
                        intent.putExtra("com.mivorio.dev742675.app874712.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio448988_PlaylistManager.createLoadIntent(Audio448988.this, "Audio448988_playlist.json");
                    intent.putExtra("com.mivorio.dev742675.app874712.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio448988.this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent readyIntent = PendingIntent.getService(Audio448988.this, requestId, intent, 0);

                    if (readyIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, readyIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY_INTENT", readyIntent);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(Audio448988.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        // Same eligibility rules as download-and-play, but without a ready intent; the fallback
        // intent sends AUTOPLAY false.
        case 12: // Download
            if (playlist != null) {
                audioItem = playlist.getItem(position);

                // File caching only works on file-type sources
                if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev742675.app874712.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: // Cancel download
            if (playlist != null && cacheService != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
        case 15: // Play
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is current in the list the service plays; taps
        // on other rows are ignored.
        case 16: // Pause
            if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                service.startIndex = 0;
                service.setAutoPlay(false);
                final Intent pauseIntent = new Intent(service.getPauseAction(), null, Audio448988.this, service.getClass());
                startService(pauseIntent);
            }
            break;

        case 17: // Stop
            if (service != null && playlist != null && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                service.startIndex = 0;
                service.setAutoPlay(false);
                final Intent stopIntent = new Intent(service.getStopAction(), null, Audio448988.this, service.getClass());
                startService(stopIntent);
            }
            break;

        // Reset sets the saved progress back to 0. For the current row of this list, the player
        // also seeks to 0. For any other row only the cache record changes, which needs the cache
        // service.
        case 18: // Reset
            if (service != null && playlist != null) {
                boolean updated = false;
                boolean isCurrent = playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isCurrent) {
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                    service.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(position), 0);
                    }
                    updated = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackUri(position), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Without a bound cache service the deletion is sent as a DELETE intent instead.
        case 19: // Delete download
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev742675.app874712.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev742675.app874712.extra.FROM_URI", audioItem.uri);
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
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adds entries only for valid rows. The info entry needs an item, and the ringtone entry needs
     * a phone radio. The group ids match the cases in onContextItemSelected, and each entry's id
     * is the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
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
    }
    
    @Override
    protected void onRestart() {
        // For an expandable list, the manager's last status decides what to reload on return.
        // EXPANDED expands again, SAVED loads the file with the 86400000 age limit, and any other
        // status reloads nothing.
        super.onRestart();
        
        if (playlistExpandable) {
        	AdHelper.reset();
            PlaylistStatus result = Audio448988_PlaylistManager.readStatus(this);

            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * The keys written here must match those read in onCreate. The dialog's scroll position is
     * taken from the live view only while the dialog is showing. Otherwise no scroll key is
     * written, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scroller = infoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", permissionRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Dialog 2 inflates the info layout and keeps it in infoView; both its OK button and
     * cancelling clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * aborts the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info

                final LayoutInflater factory = LayoutInflater.from(Audio448988.this);
                infoView = factory.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder infobuilder = new AlertDialog.Builder(this);
                infobuilder.setTitle(R.string.track_info_dialog_title);
                infobuilder.setView(infoView);
                infobuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                infobuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                final AlertDialog infoDialog = infobuilder.create();
                return infoDialog;

            case 3: // Getting track info
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pdialog;

            default:
                break;
        }
        
        return super.onCreateDialog(id);
    }
    
    /**
     * Runs before each showing. For dialog 2 it fills the sections from the stored fields. For
     * dialog 3 it starts the fetch for pendingItem, choosing the loader by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && infoView != null) {
                    TextView tv = (TextView)infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String name;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            name = trackInfoTitle;
                        } else {
                            name = getString(R.string.track_has_no_title);
                        }
                        tv.setText(name);
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line  = infoView.findViewById(R.id.artist_line);
                    tv = (TextView)infoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, line and text together when the value is
                    // non-empty, and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line  = infoView.findViewById(R.id.album_line);
                    tv = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line  = infoView.findViewById(R.id.year_line);
                    tv = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line  = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line  = infoView.findViewById(R.id.description_line);
                    tv = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll is applied after the new text is laid out;
                                // ScrollView clamps scrollTo to the content height present at the
                                // time of the call.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
                
            case 3: { // getting track info
                final AudioItem item = pendingItem;
                if (item != null)  {
                    // Live streams fetch station info with AudioLoader unless the uri equals
                    // lastBadHtml, in which case the dialog opens without station info.
                    if (item.trackType.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            AudioLoader.AudioLoadListener liveListener = new AudioLoader.AudioLoadListener() {
                                @Override
                                public void onLoaded(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only a bad or missing status page is remembered, so after
                                    // any other error the next attempt fetches again.
                                    if (code == AudioLoader.ERROR_BAD_STATUS || code == AudioLoader.ERROR_NO_STATUS_PAGE) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            AudioLoader loader = new AudioLoader(liveListener);
                            fetchTask = loader;
                            loader.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    // For other items the listener opens the dialog with the item's own title and
                    // description; the TrackInfo it receives is not passed on.
                    TrackInfoListener l = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(l);
                        fetchTask = assetLoader;
                        try {
                            String file = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "music" and file "a.mp3" open "music/a.mp3".
                            String path = (folder != null && ! "".equals(folder)) ? folder + "/" + file : file;
                            assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            fetchTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(l);
                        fetchTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                } else {
                    // There is no item to fetch, so the progress dialog is removed; posting defers
                    // the removal until this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
                
            default:
                break;
        }
    }
}
