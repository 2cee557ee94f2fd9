/*
 * Robolectric tests of Playlist covering several behaviours: the save and load round trip through
 * a private app file, building from parallel arrays or resource arrays, index movement under each
 * repeat mode, shuffling, cancellation and load failures. Most playlists come from
 * Tracks.playlist, so they hold the same three local file tracks titled One, Two and Three, with
 * the title "Test". The loader tests need save to write a file that a second loader then loads by
 * the same name. load must run before readPlaylist.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.mivorio.dev742675.app874712.Playlist.RepeatMode;
import com.mivorio.dev742675.app874712.Playlist.TrackAdvance;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application context supplies the private file area that save, load and
     * openFileOutput use by file name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedPlaylistIsReadBackEqualWithItsSaveTime() throws Exception {
        Playlist saved = Tracks.playlist("Audio1/playlist");
        saved.folder = "audio";
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.author = "Author";
        saved.setCurrentIndex(2);

        // The two clock readings bracket the save, so the timestamp the loader reads back must lie
        // between them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Audio1_playlist.json");
        long after = System.currentTimeMillis();
        // A fresh no-argument loader reads the file, so nothing can carry over from the saving
        // loader.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio1_playlist.json");
        Playlist read = loader.readPlaylist(context);

        assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        assertTrue(read.isSameAs(saved));
        assertFalse(read.isSameAs(null));
        // The read playlist comes back Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, read.playbackState);
        // shuffleMode was never set on the saved playlist, so SEQUENTIAL is what the fixture's
        // playlist carries through the file.
        assertEquals(Arrays.asList("Test", "audio", "Author", "ALL_TRACKS", "SEQUENTIAL"),
                Arrays.asList(read.title, read.folder, read.author, read.repeatMode.name(), read.shuffleMode.name()));
        assertEquals(2, read.getCurrentIndex());
        assertTrue(read.hasSameOrder(saved));
        // Index 2 of the fixture is the track described "third", so both the order and the
        // per-track fields survive.
        assertEquals("third", read.getItem(2).description);
    }

    @Test
    public void theExpanderBuildsFromFourParallelArraysAndTheArraysTellWhetherToExpand() {
        // Through withArrays, resource ids 1 to 6 are files, titles, descriptions, types, and then
        // an asset-and-stream pair given as files (id 5) and types (id 6).
        String[] files = {"a.mp3", "https://example.test/radio", "https://example.test/b.mp3"};
        String[] types = {"asset", "stream", "file"};
        Context resources = Tracks.withArrays(context, files, Tracks.TITLES, Tracks.DESCRIPTIONS, types,
                new String[]{"a.mp3", "https://example.test/radio"}, new String[]{"asset", "stream"});

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.storageKey = "Audio1/playlist";
        // Ids 1 to 4 give the expander the files, titles, descriptions and types arrays in that
        // order.
        Playlist playlist = expander.withResources(resources, 1, 2, 3, 4).build();

        assertEquals("Audio1/playlist", playlist.id);
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).trackType.isLiveStream());
        assertTrue(playlist.getItem(2).isRemote() && !playlist.getItem(2).trackType.isLiveStream());
        assertEquals("Two", playlist.getItem(1).title);
        // Only a downloadable remote file makes a playlist go through the manager.
        assertTrue(Playlist.isExpandable(resources, 4, 1));
        assertFalse(Playlist.isExpandable(resources, 6, 5));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // {repeat mode, index after MANUAL next from the last, after AUTOMATIC next from the last,
        //  after AUTOMATIC next from the middle, after previous from the first}
        Object[][] cases = {
                {RepeatMode.OFF, 2, 2, 2, 0},
                {RepeatMode.ONE_TRACK, 2, 2, 1, 0},
                {RepeatMode.ALL_TRACKS, 0, 0, 2, 2},
        };
        for (Object[] c : cases) {
            Playlist playlist = Tracks.playlist("p");
            playlist.repeatMode = (RepeatMode) c[0];
            // The mode name is each assertion's message, so a failure names the table row it came
            // from.
            String mode = c[0].toString();

            playlist.setCurrentIndex(2);
            // advance is expected to return false only when the index stays at 2. For example, OFF
            // stays on the last track, while ALL_TRACKS wraps to 0.
            assertEquals(mode, !c[1].equals(2), playlist.advance(TrackAdvance.MANUAL));
            assertEquals(mode, c[1], playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            // An AUTOMATIC advance returns true whenever some repeat is on, even under ONE_TRACK,
            // where the index stays at 2.
            assertEquals(mode, c[0] != RepeatMode.OFF, playlist.advance(TrackAdvance.AUTOMATIC));
            assertEquals(mode, c[2], playlist.getCurrentIndex());
            playlist.setCurrentIndex(1);
            // From the middle, ONE_TRACK keeps index 1, while OFF and ALL_TRACKS move on to 2.
            playlist.advance(TrackAdvance.AUTOMATIC);
            assertEquals(mode, c[3], playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            // previous from index 0 wraps to 2 only under ALL_TRACKS; the other modes stay at 0.
            playlist.previous();
            assertEquals(mode, c[4], playlist.getCurrentIndex());
        }
    }

    @Test
    public void shufflingReordersTheTracksAndKeepsTheCurrentOne() {
        Playlist playlist = Tracks.playlist("p");
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // The copy is an unshuffled reference, used only for hasSameOrder.
        Playlist copy = Tracks.playlist("p");

        // 50 shuffles of three tracks all keeping the order has a chance of 6^-50.
        for (int i = 0; i < 50 && playlist.hasSameOrder(copy); i++)
            playlist.shuffle();

        assertFalse(playlist.hasSameOrder(copy));
        // This is an identity check, so the current index must follow the very object that was
        // current before shuffling.
        assertTrue(playlist.getCurrentItem() == current);
        // Set equality with the three distinct FILES shows that shuffling lost or duplicated no
        // track.
        HashSet<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getTrackUri(i));
        assertEquals(new HashSet<>(Arrays.asList(Tracks.FILES)), uris);
    }

    @Test
    public void aCancelledLoaderOrExpanderGivesNoPlaylist() throws Exception {
        new Playlist.PlaylistLoader(Tracks.playlist("p")).save(context, "cancel.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // With the state already CANCELLED, load returns without throwing, but readPlaylist then
        // throws an IOException.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "cancel.json");
        assertTrue(loader.isCancelled());
        assertFalse(loader.isRunning() || loader.isPending());
        try {
            loader.readPlaylist(context);
            fail("a cancelled load has nothing to read");
        } catch (IOException expected) {
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Test");
        // The two-argument expander starts out pending. After cancel, build yields null even
        // though expand was given full arrays.
        assertTrue(expander.isPending());
        expander.cancel();
        assertNull(expander.expand(Tracks.FILES, Tracks.TITLES, Tracks.DESCRIPTIONS, Tracks.TYPES).build());
    }

    @Test
    public void aMissingFileIsNotFoundAndAMalformedOneFails() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail("absent file");
        } catch (FileNotFoundException expected) {
        }

        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // The tracks array is never closed, so the JSON is truncated.
        out.write("{\"timestamp\": 12, \"tracks\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail("malformed file");
        } catch (IOException expected) {
            // A malformed file must raise a plain IOException, which keeps it distinguishable from
            // a missing one.
            assertFalse(expected instanceof FileNotFoundException);
        }
        // The failed state is recorded even though load threw.
        assertTrue(loader.hasFailed());
    }
}
