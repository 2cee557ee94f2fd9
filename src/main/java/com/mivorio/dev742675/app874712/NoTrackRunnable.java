/*
 * When run, closes dialog 3 of the given Audio448986 and shows a long toast saying the track's
 * info could not be read.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
	NoTrackRunnable(Audio448986 audio0) {
		activity = audio0;
	}
  public final void run() {   
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio448986 activity;
}
