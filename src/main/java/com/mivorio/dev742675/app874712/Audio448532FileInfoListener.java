/*
 * A TrackInfoListener bound to one AudioItem on an Audio448532. When the tag read finishes, it
 * closes dialog 3, clears trackInfoTask and pendingTrackItem, and copies the item's text and any
 * tags into the activity's track-info fields. It then stops the title blink and opens dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class Audio448532FileInfoListener implements TrackInfoListener {
	final Audio448532 outer;
	final AudioItem val$item;
	
	Audio448532FileInfoListener(Audio448532 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		
		outer.trackInfoTitle = val$item.title;
		if(info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always empty for this path, whatever info holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		
		// A new dialog 2 starts from scroll offset 0, not the offset left by a previous one.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.stopTitleBlink();
		outer.showDialog(2);
	}
};
