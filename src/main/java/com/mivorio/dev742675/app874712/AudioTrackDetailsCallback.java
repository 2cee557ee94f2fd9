/*
 * Handles the result of a track-info request on outer: closes dialog 3, clears the pending request
 * fields, copies the item's title and description and the returned artist, album and year, then
 * shows dialog 2. A null result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev742675.app874712;

final class AudioTrackDetailsCallback implements TrackInfoListener {
    private final AudioItem item;
    final Audio448973 outer;

	AudioTrackDetailsCallback(Audio448973 audio448973, AudioItem audioitem) {
        super();
        outer = audio448973;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrackItem = null;
	    outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
		    outer.trackInfoArtist = trackInfo.artist;
		    outer.trackInfoAlbum = trackInfo.album;
		    outer.trackInfoYear = trackInfo.year;
        } 
        else {
		    outer.trackInfoArtist = "";
		    outer.trackInfoAlbum = "";
		    outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
	    // The scroll position is reset so the new details open at the top.
	    outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
	    outer.showDialog(2);
    }

}
