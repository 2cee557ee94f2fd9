/*
 * Reports a failed track-info request on an Audio448532 by closing dialog 3 and showing a long
 * toast; no track-info field, task or pending item changes.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448535InfoErrorRunnable implements Runnable {
    Audio448535InfoErrorRunnable(final Audio448532 audio) {
        this.audio = audio;
    }

    final Audio448532 audio;

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast. Duration 1 is Toast.LENGTH_LONG.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
