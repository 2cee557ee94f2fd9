/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched; the
 * activity's task and pending-item fields are left as they are.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448538InfoErrorRunnable implements Runnable {
    final Audio448574 audio;
    Audio448538InfoErrorRunnable(final Audio448574 audio) {
        super();
        this.audio = audio;
    }
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
