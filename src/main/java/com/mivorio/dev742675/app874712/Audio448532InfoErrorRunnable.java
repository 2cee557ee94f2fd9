/*
 * The failure path for Audio448532 closes dialog 3 and shows a long toast, leaving the track-info
 * fields, trackInfoTask and pendingTrackItem unchanged.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448532InfoErrorRunnable implements Runnable {
	final Audio448532 outer;
	
	Audio448532InfoErrorRunnable(Audio448532 outer) {
		super();
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		//Unable to get info
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
