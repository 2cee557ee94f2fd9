package com.mivorio.dev742675.app874712;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a slow, steady pace between start() and stop(). */
final class BlinkTimer {
    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running changes nothing. */
    void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(loop, PERIOD_MILLIS);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
