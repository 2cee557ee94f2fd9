/*
 * Opens the Audio448986 info dialog for an item with only its title and description, after closing
 * dialog 3 and clearing pendingTask and pendingItem.
 */
package com.mivorio.dev742675.app874712;

final class Audio449006ItemInfoRunnable implements Runnable {
    final Audio448986 outer;
    final AudioItem item;

    Audio449006ItemInfoRunnable(Audio448986 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are overwritten with empty strings so values from an
        // earlier item do not stay on screen.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
