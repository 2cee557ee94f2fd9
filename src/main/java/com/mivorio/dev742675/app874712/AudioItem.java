package com.mivorio.dev742675.app874712;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or stream of a Playlist. The uri is an asset path (relative to Playlist.folder), a
 * local file path or an http(s) URL; it is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is played. The track type arrays of the screens name them in lower case:
     * "asset" (a file in the app's assets), "file" (a local path or a downloadable http(s) file)
     * and "stream" (a live stream). Any other name is read as "file".
     */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            if ("asset".equalsIgnoreCase(name))
                return ASSET;
            if ("stream".equalsIgnoreCase(name))
                return STREAM;
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType = TrackType.FILE;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The "no current track" placeholder: it is the same track as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** An http(s) link that can be shared and opened elsewhere. */
    public boolean isShareableLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A track that is not in the app: it is fetched over http(s), so it can be downloaded. */
    public boolean isRemote() {
        return !isAsset() && isShareableLink();
    }

    /** Same uri, type and title; false for the empty item and for null. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
