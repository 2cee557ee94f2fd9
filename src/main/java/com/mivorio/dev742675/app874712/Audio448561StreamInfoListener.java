/*
 * Passes an AudioLoader result for one item back to the Audio448986 activity: on success, the
 * TrackInfo2 and the item go to showTrackInfo.
 */
package com.mivorio.dev742675.app874712;

final class Audio448561StreamInfoListener implements AudioLoader.AudioLoadListener {
    final Audio448986 activity;
    final AudioItem item;

    Audio448561StreamInfoListener(Audio448986 activity, AudioItem ai) {
        this.activity = activity;
        this.item = ai;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String reason, int code) {
        // Only these two error codes save the string in lastBadHtml; other codes leave it
        // unchanged.
        if (code == AudioLoader.ERROR_BAD_STATUS || code == AudioLoader.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadHtml = reason;
        }
    }
}
