package com.mivorio.dev742675.app874712;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of a device that Robolectric leaves to the test: binding a screen to the real
 * AudioService, and running the services a screen starts. Used by LaunchApp and the screen tests.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /** Every service started so far, in order; those neither AudioService nor IntentServices are not run. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    Device() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    AudioService audioService() {
        return audio.get();
    }

    /**
     * Delivers what is queued on the main thread and the services started meanwhile, until
     * nothing is left: AudioService commands go to the bound service, IntentServices (the
     * PlaylistManagers, SetRingtoneService) handle their intent.
     */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(i);
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (c == AudioService.class)
                audio.withIntent(i).startCommand(0, ++startId);
            else if (IntentService.class.isAssignableFrom(c))
                Robolectric.buildIntentService((Class<? extends IntentService>) c, i).create().handleIntent();
        }
    }
}
