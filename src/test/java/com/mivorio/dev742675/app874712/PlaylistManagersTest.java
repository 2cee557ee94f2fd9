/*
 * Runs the same load, expand, save, cancel and status checks against each PlaylistManager
 * IntentService listed in MANAGERS. The parameters map each manager's id to its own names for the
 * static methods the checks call. call finds a static method by that name through reflection, run
 * starts the service on an intent and drains the main looper, and only takes the next recorded
 * result broadcast and checks its action, STATUS and FILENAME extras. Managers keep their current
 * playlist in static state, so setUp and tearDown clear it and reset LocalBroadcastManager between
 * cases.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The 22 PlaylistManagers, each started with its own actions and extras as its screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Package prefix shared by the action, class and extra names.
     */
    private static final String X = "com.mivorio.dev742675.app874712.";
    /**
     * All managers use this one set of extra keys, while actions and broadcasts use each manager's
     * own prefix.
     */
    private static final String EXTRA = X + "PlaylistManager.extra.";
    /**
     * Each manager's names for getActionPrefix, setCurrentPlaylist, getCurrentPlaylist, createLoadIntent,
     * readStatus, isLoadingOrExpanding and isSavingOrExpanding; "." = that name, missing = the rest are.
     */
    private static final String[] MANAGERS = {
            "448530 getExtraPrefix . . . getStatus", "448532", "448535", "448538",
            "448558 getPrefix . . buildLoadIntent getStatus",
            "448561 getPreferencePrefix setLoadedPlaylist getLoadedPlaylist", "448565 actionPrefix . . . getStatus",
            "448569 . setLoadedPlaylist getLoadedPlaylist", "448571", "448574", "448576 . . . . getStatus",
            "448579 getPrefix", "448580 getPrefix setSharedPlaylist getSharedPlaylist", "448972 . . . . getStatus",
            "448973 . setLastPlaylist getLastPlaylist", "448974 . . . . . isLoading",
            "448975 . . . . . isLoading isSaving", "448978", "448980",
            "448986 . setLoadedPlaylist getLoadedPlaylist", "448988 getPrefix", "449006"};
    /**
     * Default names, indexed as call uses them: 0 prefix, 1 setter, 2 getter, 3 load intent, 4
     * status, 5 and 6 the busy checks.
     */
    private static final String[] NAMES = {"getActionPrefix", "setCurrentPlaylist", "getCurrentPlaylist",
            "createLoadIntent", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"};

    /**
     * Example: "448558 getPrefix . . buildLoadIntent getStatus" sets names[0] to getPrefix, keeps
     * indexes 1 and 2, sets names[3] to buildLoadIntent and names[4] to getStatus, and leaves 5
     * and 6 at their defaults.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> rows = new ArrayList<>();
        for (String row : MANAGERS) {
            String[] given = row.split(" ");
            // Cloned so that each row gets its own array.
            String[] names = NAMES.clone();
            for (int i = 1; i < given.length; i++) {
                if (!".".equals(given[i]))
                    names[i - 1] = given[i];
            }
            // Parameter {0}, the id, names each case.
            rows.add(new Object[] {given[0], names});
        }
        return rows;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final Class<? extends IntentService> manager;
    private final String[] names;
    private List<Intent> got;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String id, String[] names) throws ClassNotFoundException {
        // For id 448530 this gives X + "Audio448530.PlaylistManager.", the prefix of that
        // manager's actions, broadcasts and preference file.
        this.prefix = X + "Audio" + id + ".PlaylistManager.";
        // An id with no matching class throws here, which fails that case.
        this.manager = (Class<? extends IntentService>) Class.forName(X + "Audio" + id + "_PlaylistManager");
        this.names = names;
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static singleton so this case gets a fresh instance with no receivers left
        // over from an earlier case.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Drops any current playlist that an earlier case left in the manager's static state.
        call(1, (Playlist) null);
        String[] results = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
        for (int i = 0; i < results.length; i++)
            results[i] = prefix + "broadcast." + results[i];
        // Records the five result broadcasts in arrival order; only removes them one at a time.
        got = Tracks.record(app, results);
    }

    @After
    public void tearDown() throws Exception {
        call(1, (Playlist) null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndUnreadable() throws Exception {
        // Writes a playlist with id "saved" and three tracks to fresh.json, which the LOAD below
        // treats as fresh.
        new Playlist.PlaylistLoader(Tracks.playlist("saved")).save(app, "fresh.json");
        run(intent("LOAD", "fresh.json"));
        assertEquals("saved", only("PLAYLIST_LOADED", null, "fresh.json").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // readStatus takes a Context and returns the status that the load recorded.
        assertEquals(PlaylistStatus.FRESH, call(4, app));
        assertEquals("saved", current().id);
        assertEquals(3, current().size());

        // over a day old, or saved "in the future": stale under the default maximum age
        JSONObject old = new JSONObject(read("fresh.json")).put("id", "old").put("timestamp", 1000L);
        write("old.json", old.toString());
        // One hour ahead of now, which the default maximum age also treats as stale.
        write("future.json", old.put("timestamp", System.currentTimeMillis() + 3600000L).toString());
        // Clears the loaded playlist so the null check below shows that the stale files were not
        // adopted.
        call(1, (Playlist) null);
        run(intent("LOAD", "old.json"));
        only("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, "old.json");
        run(intent("LOAD", "future.json"));
        only("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, "future.json");
        assertNull(current());
        // the screens' load intent takes any age
        run((Intent) call(3, app, "old.json"));
        only("PLAYLIST_LOADED", null, "old.json");
        assertEquals(PlaylistStatus.FRESH, call(4, app));
        Playlist loaded = current();
        assertEquals("old", loaded.id);

        // A missing file and unparsable text both give NOT_LOADED, each with its own status.
        run(intent("LOAD", "missing.json"));
        only("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, "missing.json");
        write("broken.json", "not a playlist");
        run(intent("LOAD", "broken.json"));
        only("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, "broken.json");
        // An empty filename yields the ERROR broadcast rather than NOT_LOADED.
        run(intent("LOAD", ""));
        only("ERROR", PlaylistStatus.ERROR_LOADING, "");
        assertEquals(PlaylistStatus.ERROR_LOADING, call(4, app));
        // Failed loads keep the playlist that was loaded before.
        assertSame(loaded, current());
    }

    @Test
    public void expandBuildsFromTheResourceIdsAndSavesWhenAsked() throws Exception {
        // A created AudioService lets the check below see the expanded playlist handed to it.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // EXPAND fills the current playlist, so the empty template has to be set first.
        call(1, template());
        // Saving after expanding gives two broadcasts, EXPANDED then SAVED; only leaves the second
        // in place after reading the first.
        run(expand("expanded.json", true));
        assertEquals("pm", only("PLAYLIST_EXPANDED", null, null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        only("PLAYLIST_SAVED", null, "expanded.json");
        assertEquals(PlaylistStatus.SAVED, call(4, app));
        Playlist expanded = current();
        assertEquals("pm", expanded.id);
        assertEquals("Screen", expanded.title);
        assertEquals(3, expanded.size());
        // The service holds the very playlist instance the manager built.
        assertSame(expanded, audio.get().getPlaylist());
        audio.destroy();
        // Track data comes from the Audio448532 resource arrays, and the playlist fields come from
        // the template.
        assertEquals("Sample Song", expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).trackType);
        assertEquals("about", expanded.description);
        assertEquals("cover.png", expanded.imageUrl);
        assertEquals("writer", expanded.author);
        assertEquals(Audio448532.class.getName(), expanded.ownerClassName);
        // Audio448978 carries the repeat mode over in the place of the artist
        boolean repeats = manager.getSimpleName().startsWith("Audio448978");
        assertEquals(repeats ? null : "singer", expanded.artist);
        assertEquals(repeats ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, expanded.repeatMode);
        // Reads the saved file back to confirm that three tracks were written.
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(app, "expanded.json");
        assertEquals(3, file.readPlaylist(app).size());

        call(1, template());
        // Without SAVE_AFTER_EXPANDING only EXPANDED arrives, the status is EXPANDED and no file
        // is written.
        run(expand("unsaved.json", false));
        only("PLAYLIST_EXPANDED", null, null);
        assertEquals(PlaylistStatus.EXPANDED, call(4, app));
        assertFalse(app.getFileStreamPath("unsaved.json").exists());
        assertEquals(3, current().size());

        // With no template to fill, EXPAND fails with ERROR_EXPANDING and no playlist appears.
        call(1, (Playlist) null);
        run(expand("expanded.json", true));
        only("ERROR", PlaylistStatus.ERROR_EXPANDING, null);
        assertNull(current());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // SAVE writes whatever playlist is current.
        call(1, Tracks.playlist("to-save"));
        run(intent("SAVE", "saved.json"));
        only("PLAYLIST_SAVED", null, "saved.json");
        assertEquals(PlaylistStatus.SAVED, call(4, app));
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(app, "saved.json");
        Playlist saved = file.readPlaylist(app);
        assertEquals("to-save", saved.id);
        assertEquals("Two", saved.getItem(1).title);

        // Without a filename, the ERROR broadcast carries a null FILENAME.
        run(intent("SAVE", null));
        only("ERROR", PlaylistStatus.ERROR_SAVING, null);
        call(1, (Playlist) null);
        // With no playlist, SAVE fails and leaves no file behind.
        run(intent("SAVE", "nothing.json"));
        only("ERROR", PlaylistStatus.ERROR_SAVING, "nothing.json");
        assertEquals(PlaylistStatus.ERROR_SAVING, call(4, app));
        assertFalse(app.getFileStreamPath("nothing.json").exists());
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        new Playlist.PlaylistLoader(Tracks.playlist("saved")).save(app, "fresh.json");
        // The cancel arrives before the queued LOAD runs, so no playlist is loaded.
        cancelThenRun(intent("LOAD", "fresh.json"));
        only("ERROR", PlaylistStatus.CANCELLED_LOADING, "fresh.json");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, call(4, app));
        assertNull(current());

        Playlist template = template();
        call(1, template);
        cancelThenRun(expand("expanded.json", true));
        // Even when cancelled, the ERROR broadcast carries the template's id.
        assertEquals("pm", only("ERROR", PlaylistStatus.CANCELLED_EXPANDING, null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(4, app));
        // The same template instance stays current, and no file is saved.
        assertSame(template, current());
        assertFalse(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void anyComponentReadsTheRecordedStatus() throws Exception {
        // Index 0 returns the same prefix that the constructor built.
        assertEquals(prefix, call(0));
        // Nothing has been recorded yet, so the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(4, app));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes each status straight into the preference file named after the prefix minus
            // its trailing dot, under key STATUS; commit writes synchronously, so the reads below
            // see the new value.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, call(4, app));
            boolean expanding = status == PlaylistStatus.EXPANDING;
            // isExpanding is true only for EXPANDING; index 5 is also true for LOADING, and index
            // 6 also for SAVING.
            assertEquals(status.name(), expanding, call(-1, app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.LOADING, call(5, app));
            assertEquals(status.name(), expanding || status == PlaylistStatus.SAVING, call(6, app));
        }
    }

    /** Calls the manager's static member NAMES[index] under its own name (-1: isExpanding). */
    private Object call(int index, Object... args) throws Exception {
        // Index -1 calls isExpanding for every manager, since that name has no per-manager
        // variant.
        String name = index < 0 ? "isExpanding" : names[index];
        // Takes the first declared method with that name, whatever its parameters; invoking it
        // with a null receiver requires it to be static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Names the manager and the method it lacks.
        throw new NoSuchMethodException(manager.getSimpleName() + "." + name);
    }

    private Playlist current() throws Exception {
        return (Playlist) call(2);
    }

    /** An empty playlist as a screen hands it over before EXPAND. */
    private static Playlist template() {
        // id "pm" and title "Screen", with no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pm", "Screen");
        expander.description = "about";
        expander.imageUrl = "cover.png";
        expander.author = "writer";
        expander.artist = "singer";
        expander.ownerClassName = Audio448532.class.getName();
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // A null filename leaves the FILENAME extra out, which the error checks rely on.
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename, boolean save) {
        // Every manager expands from the same Audio448532 resource arrays.
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio448532_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio448532_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448532_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448532_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void run(Intent intent) {
        // Handles the intent synchronously, destroys the service, then drains the main looper so
        // the broadcasts are delivered and recorded.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** A CANCEL reaches the service (onStartCommand, main thread) while the request is under way. */
    private void cancelThenRun(Intent intent) {
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
        // CANCEL goes through onStartCommand directly, before handleIntent runs the queued
        // request, so the request starts with the cancellation already received.
        controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
        controller.handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The one broadcast received: its name, status and filename extras. */
    private Intent only(String name, PlaylistStatus status, String filename) {
        // The list's text becomes the failure message, showing what actually arrived.
        assertTrue(got.toString(), !got.isEmpty());
        Intent intent = got.remove(0);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        if (status != null)
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(filename, intent.getStringExtra(EXTRA + "FILENAME"));
        // PLAYLIST_EXPANDED may be followed by PLAYLIST_SAVED, so only that name allows more
        // broadcasts to remain; any other must be the last.
        if (!"PLAYLIST_EXPANDED".equals(name))
            assertEquals(got.toString(), 0, got.size());
        return intent;
    }

    private String read(String name) throws Exception {
        try (InputStream in = app.openFileInput(name)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, then decodes the bytes as UTF-8.
            for (int n; (n = in.read(buffer)) != -1; )
                text.write(buffer, 0, n);
            return text.toString("UTF-8");
        }
    }

    private void write(String name, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
