/*
 * Drives AudioService under Robolectric through its start-command intents and static callbacks,
 * then checks its state, broadcasts, foreground notification and the data source of the newest
 * ShadowMediaPlayer. Setup creates and binds the service with a START intent. Each test then sends
 * actions with send, which runs the command and drains the main looper so that posted work and
 * broadcasts arrive before the assertions. Every player shadow created is collected in players,
 * and the last one stands for the track currently opened.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import com.mivorio.dev742675.app874712.Playlist.RepeatMode;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev742675.app874712.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in bindService, in creation order; assertPlaying reads
     * only its last entry.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindService() {
        // Every data source reports a 1000 ms duration and no preparation delay, so preparing
        // finishes once the looper idles and a seek to 500 stays within range.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // The binder returned by onBind holds a reference to the service, so direct calls and
        // intent commands reach the same instance the controller created.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra out, for actions that need no track.
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Every call uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Drains what the command posted, such as preparation and broadcasts.
        ShadowLooper.idleMainLooper();
    }

    private void assertPlaying(int track) {
        // Compares against the newest player only, which holds as long as each opened track
        // creates a new player.
        assertEquals(DataSource.toDataSource(Tracks.FILES[track]), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void playsPausesStopsAndMovesThroughThePlaylist() {
        // record collects these four broadcast actions in arrival order.
        List<Intent> broadcasts = Tracks.record(app, P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.POSITION_CHANGED");
        service.setPlaylist(Tracks.playlist("p"));

        send(service.getPlayAction(), 1);
        assertPlaying(1);
        assertTrue(service.isPlaying());
        List<String> seen = new ArrayList<>();
        for (Intent b : broadcasts)
            seen.add(b.getAction().substring(P.length()) + " " + b.getStringExtra(P + "extra.STATE") + " "
                    + b.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // Each entry is the action without the package prefix, followed by the STATE and
        // NOW_PLAYING_TEXT extras, which are null where absent: the text change comes first, then
        // Preparing, the track change and Playing.
        assertEquals("[broadcast.NOW_PLAYING_TEXT_CHANGED null Two, broadcast.STATE_CHANGED Preparing null, "
                + "broadcast.TRACK_CHANGED null null, broadcast.STATE_CHANGED Playing null]", seen.toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));

        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        assertEquals(500, service.getPosition());
        // The last recorded broadcast is the position change caused by the seek.
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // This is the same index as the paused track, so playback continues from 500 ms instead of
        // reopening the track.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("the paused track resumes", 500, service.getPosition());

        send(service.getNextAction(), -1);
        assertPlaying(2);
        // Two previous steps from track 2 end at track 0.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertPlaying(0);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void atATracksEndTheRepeatModeDecidesWhatPlays() {
        Playlist playlist = Tracks.playlist("p");
        service.setPlaylist(playlist);

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Simulates the player reaching the end of the track.
        players.get(players.size() - 1).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertPlaying(1);

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Track 2 is the last of the three, so under ALL_TRACKS its completion wraps to track 0.
        send(service.getPlayAction(), 2);
        players.get(players.size() - 1).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertPlaying(0);

        service.setRepeatMode(RepeatMode.OFF);
        // With repeat OFF, completing the last track stops playback and leaves the index at 2.
        send(service.getPlayAction(), 2);
        players.get(players.size() - 1).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
        List<Intent> errors = Tracks.record(app, P + "broadcast.ERROR");
        // A single asset entry, titled "Missing", whose file is not among the assets.
        service.setPlaylist(new Playlist.PlaylistExpander("p", "Test")
                .expand(new String[]{"missing.mp3"}, new String[]{"Missing"}, new String[]{""}, new String[]{"asset"})
                .build());

        send(service.getPlayAction(), 0);

        assertEquals(1, errors.size());
        // The message is built from the track title.
        assertEquals("Unable to play Missing", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksWaitsForItsManagerToLoadIt() {
        // Sending the wrapped intent starts the service with action "load", and the shadow
        // application records that as the next started service.
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "wanted");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        // The play named a playlist id the service lacks, so it fired the load intent and opened
        // no player.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertNull(service.getPlaylist());
        assertTrue(players.isEmpty());

        // A manager's expansion of another playlist goes to the service only while it has none.
        Playlist other = Tracks.playlist("other");
        AudioService.onPlaylistExpanded(other);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPlaylist() == other);
        assertTrue(players.isEmpty());
        // A second expansion is ignored because the service already holds a playlist.
        AudioService.onPlaylistExpanded(Tracks.playlist("another"));
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPlaylist() == other);

        Playlist wanted = Tracks.playlist("wanted");
        // A loaded playlist whose id matches the pending play replaces the held one and starts the
        // requested track 2.
        AudioService.onPlaylistLoaded(wanted);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPlaylist() == wanted);
        assertTrue(service.isPlaying());
        assertPlaying(2);
        assertNotNull(service.getCurrentItem());
    }
}
