package com.mivorio.dev742675.app874712;

final class AudioItemLoadListener implements AudioLoadListener {

    final Audio448975 audio;
    final AudioItem item;

    AudioItemLoadListener(Audio448975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 result) {
        Audio448975.access$3300(audio, item, result);
    }

    @Override
    public final void onError(String responseBody, int errorCode) {
        // Only codes -3 and -1 keep the response body as the error message; all other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.errorMessage = responseBody;
                break;
        }
    }
}
