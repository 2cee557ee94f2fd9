/*
 * Closes dialog 3 on outer and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class AudioTrackErrorTask implements Runnable {
    final Audio448973 outer;

	AudioTrackErrorTask(Audio448973 audio448973) {
        super();
        outer = audio448973;
    }

    @Override
    public final void run() {
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
