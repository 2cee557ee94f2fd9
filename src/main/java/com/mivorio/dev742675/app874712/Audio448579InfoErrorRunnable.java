/*
 * Removes dialog 3 and shows a long toast saying the track info was unavailable; pendingTask and
 * pendingItem are not touched.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448579InfoErrorRunnable implements Runnable {
    private final Audio448986 audio;

    Audio448579InfoErrorRunnable(Audio448986 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
