/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio448975 audio;

    TrackInfoErrorTask(Audio448975 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
