package com.mivorio.dev742675.app874712;

/**
 * Forwards the result of a stream load to the owning Audio448986 for the given item.
 */
final class Audio448579StreamInfoListener implements AudioLoader.AudioLoadListener {
    final private AudioItem item;
    final private Audio448986 audio;

    Audio448579StreamInfoListener(Audio448986 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Notifies that the stream info has been loaded.
     *
     * @param trackInfo the loaded stream info
     */
    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    /**
     * Notifies of an error while loading a stream
     *
     * @param errorMessage Error message
     * @param errorCode Error code
     */
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 keep the message
        if(errorCode == AudioLoader.ERROR_BAD_STATUS ||
                errorCode == AudioLoader.ERROR_NO_STATUS_PAGE) {

            audio.lastBadHtml = errorMessage;
        }
    }
}
