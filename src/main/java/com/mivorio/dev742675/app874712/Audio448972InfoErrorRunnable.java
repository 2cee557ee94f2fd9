package com.mivorio.dev742675.app874712;

import android.widget.Toast;

/** Runnable that tells the user the track info could not be retrieved */
final class Audio448972InfoErrorRunnable
	implements Runnable
{
	final Audio448558 outer;
    Audio448972InfoErrorRunnable(final Audio448558 activity)
    {
		this.outer = activity;
    }


    @Override
    public final void run()
    {
		outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
