package com.mivorio.dev742675.app874712;

/**
 * <p>The receiver for ShoutCast info load events of an audio item.</p>
 */
final class Audio448576StreamInfoListener implements AudioLoader.AudioLoadListener {
    final Audio448558         owner;
    final AudioItem           item;
    
    // Constructor we need to initialize our final member variables
    Audio448576StreamInfoListener(Audio448558 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void  onLoaded(TrackInfo2 si) {
        owner.showTrackInfo(item, si);
    }

    @Override
    public final void  onError(String html, int errorId) {
        // Only error ids -3 and -1 keep the html in lastBadHtml; any other error is dropped with
        // no effect.
        if (errorId == AudioLoader.ERROR_BAD_STATUS || errorId == AudioLoader.ERROR_NO_STATUS_PAGE) {
            // Keep the returned html for these errors
            owner.lastBadHtml = html;
        }
    }
}
