/*
 * Runnable that dismisses dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio448988 audio;

    TrackInfoErrorTask( Audio448988 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText( audio , R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
