package com.mivorio.dev742675.app874712;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The ordered tracks of one screen with a current-track cursor, the shuffle and repeat modes and
 * the last playback state. The activity, its PlaylistManager and AudioService share it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    private static final Random random = new Random();

    public String id;
    public String title;
    /** Asset folder the asset tracks' uris are relative to; null or "" for the assets root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String imageUrl;
    public String author;
    public String artist;
    /** Class name of the activity that shows this playlist; the playback notification opens it. */
    String ownerClassName;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves the cursor where it is. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the same track (uri, type and title), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves the cursor to the track that plays next. At the end of a track (AUTOMATIC) ONE_TRACK
     * keeps the same track. Past the last track the list starts over only under ALL_TRACKS, in a
     * new order when shuffling. Returns false, leaving the cursor as it was, when no track follows.
     */
    public boolean advance(TrackAdvance advance) {
        if (items.isEmpty())
            return false;
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                shuffle();
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves the cursor back one track; before the first it goes to the last only under
     * ALL_TRACKS. Returns false, leaving the cursor as it was, when no track precedes.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    /** The same playlist (same id), whatever object holds it; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same playlist object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        }
        return true;
    }

    /** Called before the comparisons above; they read the lists directly, so there is nothing to do. */
    public static void checkConsistency() {
    }

    /**
     * True when the playlist goes through the PlaylistManager (loaded from its saved file, or
     * expanded and saved) rather than being built on the spot: some track is a downloadable
     * remote file, which the audio cache can hold.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            AudioItem item = new AudioItem(files[i], null, null, AudioItem.TrackType.parse(types[i]));
            if (item.isRemote() && !item.trackType.isLiveStream())
                return true;
        }
        return false;
    }

    /**
     * Reads and writes one playlist file, opened by name in the app's files directory. The file
     * is JSON: the save time ("timestamp", ms since the epoch), the playlist's fields and its
     * tracks. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        /** Reads the file and its save time. FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled() && (count = in.read(buffer)) != -1)
                        text.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file read by load(). */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null)
                throw new IOException("No playlist file was loaded");
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), items);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("owner", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.author = json.optString("author", null);
                result.artist = json.optString("artist", null);
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Malformed playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the save time. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.trackType.name()));
                }
                long now = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("owner", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("artist", playlist.artist)
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a Playlist from four parallel arrays: track files (uris), titles, descriptions and
     * track types (see AudioItem.TrackType). cancel() may be called from another thread.
     */
    public static class PlaylistExpander {

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Becomes the id of a playlist built without one. */
        public String storageKey;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String description;
        public String imageUrl;
        public String author;
        public String artist;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a screen's own playlist; its owner defaults to the context's class. */
        public PlaylistExpander(Context context) {
            this(null, null);
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING)
                state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            return this;
        }

        /** The playlist, shuffled under SHUFFLE; null once cancelled. */
        public Playlist build() {
            if (isCancelled())
                return null;
            Playlist playlist = new Playlist(id != null ? id : storageKey, title, new ArrayList<>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.artist = artist;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
