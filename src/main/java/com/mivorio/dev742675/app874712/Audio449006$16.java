package com.mivorio.dev742675.app874712;

/**
 * Listener tied to one item, so onLoaded can forward that item together with the result.
 */
final class Audio449006$16 implements AudioLoader.AudioLoadListener {
    final Audio449006 outer;
    final AudioItem item;

    Audio449006$16(Audio449006 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        Audio449006.access$3300(outer, item, info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the text. Other codes are ignored.
        switch (i) {
            case -1:
            case -3:
                outer.lastBadHtml = s;
                break;
        }
    }
}
