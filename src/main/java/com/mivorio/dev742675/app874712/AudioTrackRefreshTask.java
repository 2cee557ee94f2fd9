/*
 * Runnable that opens the track-info view for one item without remote details. It closes dialog 3
 * and clears the pending request fields, sets the title and description from the item, and blanks
 * the artist, album, year and shoutcast fields. It then resets the scroll position, marks the info
 * as showing and shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class AudioTrackRefreshTask implements Runnable {
    private final AudioItem item;
    final Audio448973 outer;

	AudioTrackRefreshTask(Audio448973 audio448973, AudioItem audioitem) {
        super();
        outer = audio448973;
        item = audioitem;
    }

    @Override
    public final void run() {
	    outer.removeDialog(3);
	    outer.infoTask = null;
	    outer.pendingTrackItem = null;
	    outer.trackInfoTitle = item.title;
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
