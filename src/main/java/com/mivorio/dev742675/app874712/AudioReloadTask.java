/*
 * Closes dialog 3 and opens dialog 2 for the item, filled with only its title and description. It
 * clears the pending task and item, blanks the other info fields and resets the scroll position to
 * zero.
 */
package com.mivorio.dev742675.app874712;

final class AudioReloadTask implements Runnable {
	final Audio448574 activity;
	final AudioItem item;
	AudioReloadTask(Audio448574 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Show the track info without artist, album and year
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
