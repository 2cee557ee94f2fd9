/*
 * Removes dialog 3 and shows dialog 2 for an item without fetched track info. It clears the
 * pending load state, takes title and description from the item, blanks year, artist, album and
 * shoutcast, and resets scrolling.
 */
package com.mivorio.dev742675.app874712;

final class AudioItemRefreshTask implements Runnable {

    final Audio448975 audio;
    final AudioItem item;

    AudioItemRefreshTask(Audio448975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoYear = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
