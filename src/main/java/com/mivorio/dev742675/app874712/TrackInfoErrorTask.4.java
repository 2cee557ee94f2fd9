package com.mivorio.dev742675.app874712;

import android.widget.Toast;

/**
 * Drops the waiting dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorTask
    implements Runnable {

  private final Audio448980 activity;

  TrackInfoErrorTask(Audio448980 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // remove the waiting dialog as we no longer need it
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
