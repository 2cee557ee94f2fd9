/*
 * Closes dialog 3 of Audio448574 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448974InfoErrorRunnable implements Runnable {
  final Audio448574 outer;

  Audio448974InfoErrorRunnable(Audio448574 audio448574) {
    outer = audio448574;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    toast.show();
  }
}
