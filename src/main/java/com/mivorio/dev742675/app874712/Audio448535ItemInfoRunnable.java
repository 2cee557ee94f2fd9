/*
 * Shows dialog 2 for an item without reading any tags. It first dismisses dialog 3 and clears the
 * pending fields, as the track info listener does, then takes title and description from the item.
 */
package com.mivorio.dev742675.app874712;

final class Audio448535ItemInfoRunnable implements Runnable {
    Audio448535ItemInfoRunnable(final Audio448532 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio448532 audio;
    final AudioItem item;

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are always set to empty strings here.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
