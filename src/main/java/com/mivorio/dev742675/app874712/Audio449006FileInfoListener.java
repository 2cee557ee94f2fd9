/*
 * Handles the track info read for one Audio448986 item: it closes dialog 3, clears pendingTask and
 * pendingItem, fills the trackInfo fields and opens dialog 2 with the scroll at zero.
 */
package com.mivorio.dev742675.app874712;

final class Audio449006FileInfoListener implements TrackInfoListener {

    Audio449006FileInfoListener(Audio448986 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, not nulls, for artist, album and year; the title
        // and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio448986 outer;
    final AudioItem item;
}
