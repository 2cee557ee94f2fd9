/*
 * Ends a failed track-info request on an Audio448558: dialog 3 is removed and a long toast
 * appears, while trackInfoTask and pendingTrackInfoItem keep their values.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448565InfoErrorRunnable implements Runnable {
    final Audio448558 activity;

    Audio448565InfoErrorRunnable(Audio448558 audioactivity) {
        activity = audioactivity;
    }

    /**
     * Dialog 3 is removed first; duration 1 equals Toast.LENGTH_LONG.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
