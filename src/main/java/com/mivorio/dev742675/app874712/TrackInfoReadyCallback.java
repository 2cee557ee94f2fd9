/*
 * Called when track info for an item is ready. It clears the pending task and item on Audio448986,
 * fills its track info fields from the item and the TrackInfo, resets scrolling, marks the info as
 * showing, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final Audio448986 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio448986 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // Clearing the pending task and item first keeps them from still being set once the dialog
        // shows the result.
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings rather than null,
        // matching TrackInfoUpdateTask.
        if (trackInfo != null) {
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
        // The scroll position is reset so the new info is shown from the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
