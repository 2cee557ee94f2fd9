/*
 * Fills the Audio448986 activity's track info fields for one item once its tags have been read,
 * then shows dialog 2. It first removes dialog 3 and nulls pendingTask and pendingItem, so the
 * activity no longer holds a running fetch.
 */
package com.mivorio.dev742675.app874712;

final class Audio448561FileInfoListener implements TrackInfoListener {
    final Audio448986 activity;
    final AudioItem item;

    Audio448561FileInfoListener(Audio448986 activity, AudioItem ai) {
        this.activity = activity;
        this.item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;

        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year with empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // The saved scroll offset is reset to 0 for each new item.
        this.activity.trackInfoScrollY = 0;

        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);
    }
}
