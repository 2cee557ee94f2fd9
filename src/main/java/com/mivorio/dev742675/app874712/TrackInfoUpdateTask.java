/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast set to empty strings; it then clears the pending task and item and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoUpdateTask implements Runnable {
    final Audio448986 audio;
    final AudioItem item;

    TrackInfoUpdateTask(Audio448986 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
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
