/*
 * An AudioLoadListener for one AudioItem on Audio448532. A successful load passes that item and
 * its TrackInfo2 to showTrackInfo, while a failure can at most store the returned html in
 * lastHtml.
 */
package com.mivorio.dev742675.app874712;

final class Audio448532StreamInfoListener implements AudioLoader.AudioLoadListener {
	final Audio448532 outer;
	final AudioItem val$item;
	
	Audio448532StreamInfoListener(Audio448532 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.val$item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 info) {
		outer.showTrackInfo(val$item, info);
	}
	
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned html; every other code is ignored.
		switch(errorCode) {
		case AudioLoader.ERROR_BAD_STATUS:
		case AudioLoader.ERROR_NO_STATUS_PAGE:
			outer.lastHtml = html;
		}
	}
};
