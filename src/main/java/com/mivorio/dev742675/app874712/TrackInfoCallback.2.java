/*
 * Receives AudioLoader results for one item on behalf of an Audio448978: loaded metadata is passed
 * on together with the item, and a message is stored as the track info message only when its code
 * is -3 or -1.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoCallback implements AudioLoader.AudioLoadListener {
    final Audio448978 audio;
    final AudioItem item;

    TrackInfoCallback(Audio448978 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onLoaded(AudioMetadata audioMetadata) {
        Audio448978.access$3300(this.audio, this.item, audioMetadata);
    }

    @Override public final void onMessage(String str, int i) {
        // Messages with any other code are ignored.
        if ((i == -3) || (i == -1)) {
            this.audio.trackInfoMessage = str;
        }
    }
}
