/*
 * Hands an AudioLoader result for one item to the Audio448574 activity: a loaded TrackInfo2 goes
 * to showTrackInfo together with the item.
 */
package com.mivorio.dev742675.app874712;

final class Audio448538StreamInfoListener implements AudioLoader.AudioLoadListener {

    final Audio448574 audio;

    final AudioItem item;

    Audio448538StreamInfoListener(final Audio448574 audio, final AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onError(final String audioURL, final int reason) {
        // For these two codes the string passed in is kept in lastBadHtml; every other code is
        // ignored, so nothing else follows from it.
        if (reason == AudioLoader.ERROR_BAD_STATUS ||
                reason == AudioLoader.ERROR_NO_STATUS_PAGE) {
            this.audio.lastBadHtml = audioURL;
        }
    }

    @Override
    public final void onLoaded(final TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
}
