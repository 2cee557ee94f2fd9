package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{
    final Audio448558 this$0;

    TrackInfoErrorTask(Audio448558 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
