package com.mivorio.dev742675.app874712;

/**
 * Same display as ItemInfoTrackListener with no fetched info, except that streaming is reset
 * before the fields are filled.
 */
final class ItemInfoRunnable implements Runnable {
    final Audio448571 owner;
    final AudioItem item;

    ItemInfoRunnable(Audio448571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetStreaming();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.adjustDialogTextSize();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
