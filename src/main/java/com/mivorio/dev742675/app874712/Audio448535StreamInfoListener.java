/*
 * Routes the outcome of an AudioLoader request for one item: a loaded TrackInfo2 goes straight to
 * the activity's showTrackInfo, while an error only keeps its string.
 */
package com.mivorio.dev742675.app874712;

final class Audio448535StreamInfoListener implements AudioLoader.AudioLoadListener {
    Audio448535StreamInfoListener(final Audio448532 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio448532 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(final TrackInfo2 info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int result) {
        // Only these two codes store the string in lastHtml; any other code is dropped and changes
        // nothing.
        if (AudioLoader.ERROR_BAD_STATUS == result || AudioLoader.ERROR_NO_STATUS_PAGE == result) {
            this.audio.lastHtml = html;
        }
    }
}
