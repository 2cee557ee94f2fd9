/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
	final Audio448574 activity;
	AudioInfoErrorTask(Audio448574 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		 Toast.makeText(activity, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
