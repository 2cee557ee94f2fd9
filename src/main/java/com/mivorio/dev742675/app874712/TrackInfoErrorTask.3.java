/*
 * Removes dialog 3 from Audio448978 and shows a long toast saying track info could not be fetched;
 * removeDialog and Toast need a thread with a Looper, normally the UI thread.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio448978 audio;

    TrackInfoErrorTask(Audio448978 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
