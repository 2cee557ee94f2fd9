/*
 * A fallback for Audio448532 that shows dialog 2 without reading tags. It closes dialog 3, clears
 * trackInfoTask and pendingTrackItem, stops the title blink, and fills only title and description
 * from the captured item, blanking the rest.
 */
package com.mivorio.dev742675.app874712;

final class Audio448532ItemInfoRunnable implements Runnable {
	final Audio448532 outer;
	final AudioItem val$item;
	
	Audio448532ItemInfoRunnable(Audio448532 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.stopTitleBlink();
		
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		
		//Show the track info dialog
		outer.showDialog(2);
	}
};
