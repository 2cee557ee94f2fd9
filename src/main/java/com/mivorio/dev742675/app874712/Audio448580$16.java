package com.mivorio.dev742675.app874712;

/**
 * Receives the result of loading an item's track info.
 */
final class Audio448580$16 implements TrackInfoLoader.AudioLoadListener {
    private final Audio448580 audio;
    private final AudioItem audioItem;
    Audio448580$16(Audio448580 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String msg,int state) {
        // Only these error codes keep the message.
        switch(state) {
            case -3:
            case -1:
                audio.errorMessage= msg;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 ti) {
        Audio448580.access$3300(audio, audioItem, ti);
    }
}
