package com.mivorio.dev742675.app874712;

import android.widget.Toast;

final class Audio448561$19 implements Runnable {
    final /* synthetic */ Audio448986 this$0;

    Audio448561$19(Audio448986 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
