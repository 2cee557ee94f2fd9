package com.mivorio.dev742675.app874712;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio448574 activity;
	final AudioItem item;
	AudioInfoCallback(Audio448574 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first. All fields are set before showDialog, so dialog 2 shows this
		// track.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// No track info - keep artist,album,year blank
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
