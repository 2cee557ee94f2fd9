package com.mivorio.dev742675.app874712;

/**
 * Receives the result of loading an item's track info.
 */
final class Audio448580StreamInfoListener implements AudioLoader.AudioLoadListener {
    private final Audio448986 audio;
    private final AudioItem audioItem;
    Audio448580StreamInfoListener(Audio448986 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String msg,int state) {
        // Only these error codes keep the message.
        switch(state) {
            case AudioLoader.ERROR_BAD_STATUS:
            case AudioLoader.ERROR_NO_STATUS_PAGE:
                audio.lastBadHtml= msg;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 ti) {
        audio.showTrackInfo(audioItem, ti);
    }
}
