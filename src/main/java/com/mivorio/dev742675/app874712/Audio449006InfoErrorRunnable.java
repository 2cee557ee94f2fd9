/*
 * Runnable that removes dialog 3 of an Audio448986 and shows the unable_to_get_track_info string
 * as a long toast, leaving every other field unchanged.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio449006InfoErrorRunnable implements Runnable {

    Audio449006InfoErrorRunnable(Audio448986 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio448986 outer;
}
