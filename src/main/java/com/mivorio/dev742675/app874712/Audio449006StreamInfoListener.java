/*
 * Relays AudioLoader results for one item to Audio448986, which shows the loaded status with that
 * item through showTrackInfo.
 */
package com.mivorio.dev742675.app874712;

final class Audio449006StreamInfoListener implements AudioLoader.AudioLoadListener {
    final Audio448986 outer;
    final AudioItem item;

    Audio449006StreamInfoListener(Audio448986 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Both url-carrying codes fall through to store the url in lastBadHtml; ERROR_CONNECTION
        // and any other code change nothing.
        switch (i) {
            case AudioLoader.ERROR_NO_STATUS_PAGE:
            case AudioLoader.ERROR_BAD_STATUS:
                outer.lastBadHtml = s;
                break;
        }
    }
}
