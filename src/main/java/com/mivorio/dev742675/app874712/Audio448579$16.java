package com.mivorio.dev742675.app874712;

/**
 * Forwards the result of a stream load to the owning Audio448579 for the given item.
 */
final class Audio448579$16 implements AudioLoader.AudioLoadListener {
    final private AudioItem item;
    final private Audio448579 audio;

    Audio448579$16(Audio448579 audio, AudioItem item) {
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
        Audio448579.access$3300(audio, item, trackInfo);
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
        if(errorCode == -3 ||
                errorCode == -1) {

            audio.streamErrorMessage = errorMessage;
        }
    }
}
