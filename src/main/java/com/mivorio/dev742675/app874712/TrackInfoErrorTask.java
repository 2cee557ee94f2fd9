/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{
    final Audio448558 activity;

    TrackInfoErrorTask(Audio448558 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
