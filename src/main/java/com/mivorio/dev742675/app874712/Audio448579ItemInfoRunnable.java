/*
 * Shows dialog 2 for one item with no tag lookup, after removing dialog 3 and nulling pendingTask
 * and pendingItem.
 */
package com.mivorio.dev742675.app874712;

final class Audio448579ItemInfoRunnable implements Runnable {
    final private AudioItem item;
    private final Audio448986 audio;

    Audio448579ItemInfoRunnable(Audio448986 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always empty here; only title and description come
        // from the item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
