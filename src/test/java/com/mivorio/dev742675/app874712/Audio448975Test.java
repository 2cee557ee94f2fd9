package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What Audio448975 does that the other screens' tests (AudioScreenTest) do not cover. */
@RunWith(RobolectricTestRunner.class)
public class Audio448975Test {

    /**
     * The "getting track info" dialog (3) shown again with nothing left to fetch, as Android shows
     * it after a recreation that came just as a fetch ended, is closed rather than left spinning.
     * (Robolectric's removeDialog drops the dialog from the screen's dialogs without dismissing it.)
     */
    @Test
    public void theProgressDialogWithNothingToFetchCloses() throws Exception {
        Device device = new Device();
        Activity activity = Robolectric.buildActivity(Audio448975.class).setup().get();
        device.run();
        activity.showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        device.run();
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
