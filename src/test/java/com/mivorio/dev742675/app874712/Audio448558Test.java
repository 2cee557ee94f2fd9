package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What Audio448558 alone does (its shared jobs run in AudioScreenTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio448558Test {

    /** An asset the playlist names but the app lacks: the lookup only closes its progress dialog. */
    @Test
    public void trackInfoOfAMissingAssetClosesTheProgressAndShowsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("mine", "Mine")
                .expand(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{""}, new String[]{"asset"}).build())
                .save(app, "Audio448558_playlist.json");
        Device device = new Device();
        Audio448558 activity = Robolectric.buildActivity(Audio448558.class,
                new Intent(Intent.ACTION_MAIN).setClassName(app, Audio448558.class.getName())).setup().get();
        device.run();

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0)); // "Track info"
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        device.run();
        // The progress dialog is removed (Robolectric's removeDialog only forgets it) and no
        // track-info dialog follows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
