/*
 * Ends a failed track-info request on an Audio448986 with a long toast after dialog 3 closes;
 * pendingTask, pendingItem and the track-info fields keep their values.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448561InfoErrorRunnable implements Runnable {
    final Audio448986 activity;

    Audio448561InfoErrorRunnable(Audio448986 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
