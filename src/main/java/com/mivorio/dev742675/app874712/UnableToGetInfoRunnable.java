/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio448574 owner;

    UnableToGetInfoRunnable(Audio448574 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
