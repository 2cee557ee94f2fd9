/*
 * When track info arrives, clears the owner's pending request and removes dialog 3. It fills the
 * owner's track-info fields from the item and the received info, resets the scroll, and shows
 * dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class ItemInfoTrackListener implements TrackInfoListener {
    final Audio448574 owner;
    final AudioItem item;

    ItemInfoTrackListener(Audio448574 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, which matches ItemInfoRunnable. The
        // shoutcast field is blank in both cases.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
