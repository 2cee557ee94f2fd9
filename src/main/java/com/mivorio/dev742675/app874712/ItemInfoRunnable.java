/*
 * Clears the owner's pending track-info request and removes dialog 3. It then fills the track-info
 * fields from the item alone, with artist, album, year and shoutcast blank, resets the scroll, and
 * shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

/**
 * Same display as ItemInfoTrackListener with no fetched info.
 */
final class ItemInfoRunnable implements Runnable {
    final Audio448574 owner;
    final AudioItem item;

    ItemInfoRunnable(Audio448574 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
