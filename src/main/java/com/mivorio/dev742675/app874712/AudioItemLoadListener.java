package com.mivorio.dev742675.app874712;

final class AudioItemLoadListener implements AudioLoader.AudioLoadListener {

    final Audio448975 audio;
    final AudioItem item;

    AudioItemLoadListener(Audio448975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String responseBody, int errorCode) {
        // Only codes -3 and -1 keep the response body (the stream's url); all other codes are
        // ignored.
        switch (errorCode) {
            case AudioLoader.ERROR_BAD_STATUS:
            case AudioLoader.ERROR_NO_STATUS_PAGE:
                audio.lastBad7Html = responseBody;
                break;
        }
    }
}
