/*
 * Closes dialog 3 on an Audio448574 and shows a long toast saying track info is unavailable;
 * trackInfoTask and pendingItem keep their values.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448574InfoErrorRunnable
	implements Runnable
{

	Audio448574InfoErrorRunnable(Audio448574 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio448574 activity;
}
