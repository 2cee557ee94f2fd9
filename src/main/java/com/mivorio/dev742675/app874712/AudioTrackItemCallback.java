/*
 * Receives AudioLoader results for one item. Successful track details are passed to
 * outer.showTrackInfo for that item. For errors, only the bad-status and no-status-page codes keep
 * the returned text, storing it in outer.lastBadHtml; connection errors, code 0 and all other
 * codes are ignored.
 */
package com.mivorio.dev742675.app874712;

final class AudioTrackItemCallback implements AudioLoader.AudioLoadListener {
    private final AudioItem item;
    final Audio448973 outer;

	AudioTrackItemCallback(Audio448973 audio448973, AudioItem audioitem) {
        super();
        outer = audio448973;
        item = audioitem;
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i) {
        switch(i) {
        case AudioLoader.ERROR_BAD_STATUS:
        case AudioLoader.ERROR_NO_STATUS_PAGE:
            // Only these two codes keep the text; it replaces any earlier value.
            outer.lastBadHtml = s;
            return;
        case AudioLoader.ERROR_CONNECTION:
        case 0:
        default:
            return;
        }
    }

}
