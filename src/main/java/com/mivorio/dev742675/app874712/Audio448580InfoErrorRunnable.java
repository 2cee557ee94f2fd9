package com.mivorio.dev742675.app874712;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that
 * the track info could not be fetched.
 */
final class Audio448580InfoErrorRunnable implements Runnable {
    private final Audio448986 audio;
    Audio448580InfoErrorRunnable(Audio448986 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the activity itself is the Context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
