/*
 * Plays audio as an Android service. Start intents carry player actions, which onStartCommand
 * routes to play, pause, stop or a playlist step. Each play releases the old MediaPlayer, builds a
 * new one for the chosen track and prepares it asynchronously until onPrepared starts it.
 * Playlists arrive through setPlaylist from a bound client, or from worker threads through the
 * static hooks, which post to the main thread and reach the instance held in running. A PLAY that
 * names an absent playlist stores startIndex and autoPlay, so the playlist's later arrival starts
 * playback. Every state change goes through setState, which copies it into the playlist,
 * broadcasts it and refreshes the notification.
 */
package com.mivorio.dev742675.app874712;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the current Playlist through a MediaPlayer. Activities bind to it (action
 * audio.action.START) and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports
 * through local broadcasts (category DEFAULT) and shows a notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are stored and broadcast; keep them as they are. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name begins with this prefix, so ACTION_PLAY reads PREFIX
     * followed by audio.action.PLAY.
     */
    private static final String PREFIX = "com.mivorio.dev742675.app874712.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * These extras are read from start intents; EXTRA_PLAYER_TYPE is also written into each
     * STATE_CHANGED broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * onCreate registers this channel on API 26 and above, and the notification builder names it.
     */
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service Android is running, to which the PlaylistManagers' hooks hand playlists. */
    private static AudioService running;

    /** Where a PLAY without a track index, and a waiting auto-play, start. */
    public int startIndex;

    /**
     * A PLAY that waits for a playlist sets this, as can setAutoPlay; it is cleared once
     * setPlaylist starts the playlist, or when the load intent cannot be sent.
     */
    private boolean autoPlay;
    /**
     * The playlist id the waiting PLAY asked for; null lets isWaitingFor accept a playlist with
     * any id.
     */
    private String autoPlayPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer, so hasTrack is false for a player
     * that is still preparing.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * Holds the repeat mode while no playlist is held; once there is one, getRepeatMode reads the
     * playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hooks reach the service only through this field.
        running = this;
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer even when the service is destroyed mid-track.
        releasePlayer();
        // A newer instance may already have set running; it is cleared only if it still points
        // here.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A player type given in any start intent is kept and sent with later STATE_CHANGED
            // broadcasts; when the extra is absent, the old value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // advance and previous report whether they moved; only then is the new current
                // track loaded, otherwise playback is left as it is.
                if (playlist != null && playlist.advance(Playlist.TrackAdvance.MANUAL))
                    play(playlist.getCurrentIndex());
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous())
                    play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /** A PlaylistManager loaded this playlist (worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A PlaylistManager expanded a playlist into this one (worker thread). */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes the playlist when it has none, or when a PLAY waits for it.
     */
    private static void handOver(final Playlist newPlaylist) {
        // The hooks run on worker threads while the fields are used on the main thread, so the
        // hand-over is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // If no service is running, the playlist is dropped. It is also dropped when
                // another playlist is held and no auto-play waits for it.
                if (service != null && newPlaylist != null
                        && (service.playlist == null || service.isWaitingFor(newPlaylist)))
                    service.setPlaylist(newPlaylist);
            }
        });
    }

    private boolean isWaitingFor(Playlist newPlaylist) {
        // Example: after a PLAY with PLAYLIST_ID p and TRACK_INDEX 3, a playlist with id p matches
        // only when its isValidIndex(3) holds; a playlist with another id never matches.
        return autoPlay && newPlaylist.isValidIndex(startIndex)
                && (autoPlayPlaylistId == null || autoPlayPlaylistId.equals(newPlaylist.id));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; with auto-play on, it starts at startIndex. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null && isWaitingFor(newPlaylist)) {
            // The wait is cleared before playing, so a later hand-over of the same playlist does
            // not restart it.
            autoPlay = false;
            autoPlayPlaylistId = null;
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** A track is prepared in the player, playing or paused. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** ms, -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** ms, -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (!hasTrack())
            return;
        player.seekTo(position);
        // The broadcast carries the requested position, not the one the player reports after
        // seeking.
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Both are written: the field keeps the mode while no playlist is held, and a playlist
        // handed over later keeps its own mode.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the shuffle mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * PLAY of a playlist the service does not hold (extra PLAYLIST_ID) waits for it: the load
     * intent that came with it makes its PlaylistManager load it, and onPlaylistLoaded hands it
     * over. A PLAY of the paused track resumes it.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX, playback starts from startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without PLAYLIST_ID, or for the playlist already held, skips the wait and plays
        // from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlayPlaylistId = playlistId;
            autoPlay = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
                setNowPlayingText(title);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Sending only starts the load; the PlaylistManager later calls
                    // onPlaylistLoaded, whose handOver finds isWaitingFor true and calls
                    // setPlaylist, which plays startIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Once the load cannot be sent, nothing will end the wait, so auto-play is
                    // switched off and clients get an error.
                    autoPlay = false;
                    broadcastError(getString(R.string.audio_service_playlist_not_loaded));
                }
            }
            // Nothing plays yet, and the state stays as it was until the playlist arrives.
            return;
        }
        // A paused track resumes only when the requested index is current and still holds the
        // loaded item; any other PLAY while paused starts over with a fresh player.
        if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        play(index);
    }

    /** Plays the track at index, the first one when index is not in the list. */
    private void play(int index) {
        // Without a non-empty playlist, only an error is broadcast; the player and the state are
        // left untouched.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_no_track));
            return;
        }
        if (!playlist.isValidIndex(index))
            index = 0;
        // Every track gets a new MediaPlayer; the previous one is released first, which also
        // resets prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // A missing or empty title shows the URI instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        // Clients see Preparing and TRACK_CHANGED before preparation begins; onPrepared later
        // moves the state to Playing.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset tracks open from the app's assets, under the playlist folder when one is set:
            // folder songs and uri a.mp3 open songs/a.mp3.
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder))
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The asset descriptor is closed even when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation finishes on the player's callback, in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // If the source cannot be opened or set, playback stops and the error names the
            // now-playing text.
            fail();
        }
    }

    private void pause() {
        // A pause during Preparing is ignored, because the player has not started.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service also stops itself here; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Unlike stop, fail leaves the service running, so another PLAY can try again.
        broadcastError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before setState, so hasTrack is already true when STATE_CHANGED goes
        // out.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the repeat and shuffle modes pick the next one; without one it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Each automatic step builds a new player through play(int).
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist records the state too, so it travels with the playlist object.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        // The state is sent as its enum name, such as Playing, so renaming a constant changes what
        // receivers see.
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // Null becomes an empty string, so neither the notification title nor the broadcast extra
        // is ever null.
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name) {
        // An ERROR broadcast has the action PREFIX followed by broadcast.ERROR; receivers match on
        // this action and on the DEFAULT category.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** In the foreground with a notification while a track plays; the notification stays while paused. */
    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Stopped leaves the foreground and cancels the notification without building a new one.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_service_paused : R.string.audio_service_playing))
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // Tapping the notification opens the playlist owner's screen by class name, with
        // fromNotification true; without an owner, a tap opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each update.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (state == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification, which can now be dismissed
            // because it is not ongoing.
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        } else {
            // Both Preparing and Playing run in the foreground, and startForeground replaces the
            // notification already posted.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }
}
