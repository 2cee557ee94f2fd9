/*
 * When track metadata arrives for one item, this dismisses dialog 3 and clears the activity's
 * trackInfoTask and pendingTrackItem fields. It then takes the title and description from the item
 * and artist, album and year from the result, and shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class Audio448535FileInfoListener implements TrackInfoListener {
    Audio448535FileInfoListener(final Audio448532 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio448532 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result, such as when the tags could not be read, gives empty strings for artist,
        // album and year rather than null.
        if (null != trackInfo) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
