package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The track-info rules of Audio448574 that the other screens lack (its shared jobs run in
 * AudioScreenTest): a file's own tags fill the dialog, and a stream whose status could not be read
 * for any reason is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448574Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private HttpServer server;
    private ActivityController<Audio448574> controller;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        device = new Device();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        device.run();
        if (server != null)
            server.stop(0);
    }

    /** Opens the screen on these tracks (uri, title, type) and shows the track info of a row. */
    private Dialog trackInfo(int row, String... tracks) throws Exception {
        if (controller == null) {
            int n = tracks.length / 3;
            String[] files = new String[n], titles = new String[n], types = new String[n];
            for (int i = 0; i < n; i++) {
                files[i] = tracks[3 * i];
                titles[i] = tracks[3 * i + 1];
                types[i] = tracks[3 * i + 2];
            }
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("mine", "Mine").expand(files, titles, titles, types).build())
                    .save(app, "Audio448574_playlist.json");
            controller = Robolectric.buildActivity(Audio448574.class,
                    new Intent(Intent.ACTION_MAIN).setClassName(app, Audio448574.class.getName())).setup();
            device.run();
        }
        Activity activity = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(app.getString(R.string.audio_context_menu_track_info)))
                activity.onContextItemSelected(menu.getItem(i));
        device.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void aStreamWhoseServerBrokeOffIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server hangs up without an answer: a connection error, which may pass another time.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            exchange.close();
        });
        server.start();
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Dialog dialog = trackInfo(0, live, "Radio", "stream");
        assertEquals("Radio -", text(dialog, R.id.title_text) + " " + text(dialog, R.id.shoutcast_text));
        int asked = requests.get();
        assertTrue(asked > 0);
        dialog = trackInfo(0);
        assertEquals("Radio -", text(dialog, R.id.title_text) + " " + text(dialog, R.id.shoutcast_text));
        assertEquals(asked, requests.get());
    }
}
