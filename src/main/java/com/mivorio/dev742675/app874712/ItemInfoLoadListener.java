/*
 * Forwards loaded track info for one item to its owner, and for bad-status or missing-status-page
 * errors records the reported URL.
 */
package com.mivorio.dev742675.app874712;

final class ItemInfoLoadListener implements AudioLoader.AudioLoadListener {
    final Audio448574 owner;
    final AudioItem item;

    ItemInfoLoadListener(Audio448574 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String reportedUrl, int errType) {
        // Other error types are ignored.
        if(errType == AudioLoader.ERROR_BAD_STATUS || errType == AudioLoader.ERROR_NO_STATUS_PAGE) {
            owner.lastBadHtml = reportedUrl;
        }
    }
}
