/*
 * Test fixture shared by the Playlist and ringtone tests. It holds three local file tracks as
 * parallel arrays, builds a playlist from them through the expander, and wraps a context so its
 * string arrays come from given arrays by id. It also collects local broadcasts into a list.
 */
package com.mivorio.dev742675.app874712;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;

/** Shared fixture: three local file tracks as the four parallel arrays, and a broadcast recorder. */
final class Tracks {
    /**
     * Index i of each of the four arrays describes the same track, so the arrays must stay equal
     * in length.
     */
    static final String[] FILES = {"/music/one.mp3", "/music/two.mp3", "/music/three.mp3"};
    static final String[] TITLES = {"One", "Two", "Three"};
    static final String[] DESCRIPTIONS = {"first", "second", "third"};
    static final String[] TYPES = {"file", "file", "file"};

    static Playlist playlist(String id) {
        // Each call runs a new expander, so two calls give separate playlists that tests can
        // compare by order.
        return new Playlist.PlaylistExpander(id, "Test").expand(FILES, TITLES, DESCRIPTIONS, TYPES).build();
    }

    /** A context whose string array resource i + 1 is arrays[i]. */
    static Context withArrays(Context base, final String[]... arrays) {
        Resources real = base.getResources();
        // Only getStringArray is replaced; other resource lookups still use the real assets,
        // metrics and configuration.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids count from 1, so id 1 is arrays[0]; id 0 or an id past the last array throws
                // ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
        // The wrapper changes only getResources and delegates everything else to the base context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Records the local broadcasts of the given actions (category DEFAULT). */
    static List<Intent> record(Context context, String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Every category an intent carries must be in the filter, so this lets broadcasts tagged
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills only as the main looper delivers, so callers idle it before reading.
        return received;
    }

    private Tracks() {
    }
}
