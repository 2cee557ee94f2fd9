/*
 * Launches each audio screen from its launcher intent and drives it as a user would: taps on rows,
 * clicks on controls, toolbar menu entries, context menu entries and permission answers. Each of
 * these steps ends with device.run(), which runs the services the screen started, so the screen's
 * view reflects their answers before the assertions. start() always leaves the previous screen
 * first, so one test may start a screen several times and see what was saved in between. Stream
 * status comes from local HTTP servers that answer /7.html in the SHOUTcast v1 form, and media
 * playback comes from Robolectric's shadows, which give every source one minute. The lists of
 * screens below pick the expected text where screens differ.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the audio screens, each run from the start as a user would: the launcher intent,
 * the real AudioService bound, the services the screen starts run by {@link Device}. Each screen
 * is listed in {@link #screens()} with its PlaylistManager and the prefix of its resources and
 * files (R.array.PREFIX_track_*, R.string.PREFIX_activity_title, PREFIX_playlist.json). The tests
 * take a screen's track arrays to hold, as Audio448532's do, an asset, a remote file and a live
 * stream in that order; the remote file makes the playlist go through the manager, so a test can
 * also hand the screen its own tracks in the manager's playlist file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AudioScreenTest {

    /**
     * The test name is the third parameter, the screen's prefix.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> screens() {
        // Each row is a screen, its playlist manager and its prefix; a new screen needs track
        // arrays, a title string and tracks ordered as asset, remote file, live stream under that
        // prefix.
        return Arrays.asList(new Object[][]{
                {Audio448532.class, Audio448532_PlaylistManager.class, "Audio448532"},
                {Audio448980.class, Audio448980_PlaylistManager.class, "Audio448980"},
                {Audio448975.class, Audio448975_PlaylistManager.class, "Audio448975"},
                {Audio448574.class, Audio448574_PlaylistManager.class, "Audio448574"},
                {Audio448558.class, Audio448558_PlaylistManager.class, "Audio448558"},
                {Audio448973.class, Audio448973_PlaylistManager.class, "Audio448973"},
                {Audio448988.class, Audio448988_PlaylistManager.class, "Audio448988"},
                {Audio448986.class, Audio448986_PlaylistManager.class, "Audio448986"},
        });
    }

    /** The screens whose track info shows the tags (artist, album, year) read from a file. */
    private static final List<Class<?>> SHOW_FILE_TAGS = Arrays.<Class<?>>asList(Audio448980.class, Audio448574.class,
            Audio448973.class, Audio448986.class);
    /** Of those, the screens that show a file's title tag in place of the track's title. */
    private static final List<Class<?>> SHOW_TITLE_TAG = Arrays.<Class<?>>asList(Audio448980.class, Audio448574.class);
    /** The screens that ask no more for a stream's status after any error, a hang-up included. */
    private static final List<Class<?>> GIVES_UP_AFTER_ANY_ERROR = Arrays.<Class<?>>asList(Audio448574.class);
    /** The screens that only close the progress dialog when an asset cannot be opened. */
    private static final List<Class<?>> MISSING_ASSET_SHOWS_NOTHING = Arrays.<Class<?>>asList(Audio448558.class,
            Audio448574.class);

    /**
     * The activity class under test; every start builds a new instance of it.
     */
    private final Class<? extends MivorioActivity> screen;
    /**
     * Its playlist manager; the first test matches started intents against this class name.
     */
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<HttpServer> servers = new ArrayList<>();
    private Device device;
    /**
     * Null when no screen is up, which leave() relies on.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private Activity activity;

    public AudioScreenTest(Class<? extends MivorioActivity> screen, Class<? extends IntentService> manager, String prefix) {
        this.screen = screen;
        this.manager = manager;
        this.prefix = prefix;
    }

    @Before
    public void setUp() {
        // Every data source reports 60000 ms, so the total time reads 1:00 and a seek to 30000
        // lies inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The track-info readers' background work runs in place; their results still come
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage is reported mounted for the file and ringtone work the screens do.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = new Device();
    }

    /** The screen is left, so its receivers go (the LocalBroadcastManager outlives a test). */
    @After
    public void tearDown() throws Exception {
        // Leaving the screen runs its stop and destroy before the servers are stopped, so the
        // services it started last can still finish.
        leave();
        for (HttpServer server : servers)
            server.stop(0);
    }

    private void start(Intent extras) throws Exception {
        // The previous screen is torn down first and its pending services run, so what it saved is
        // on disk before the new screen loads.
        leave();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
        if (extras != null)
            launcher.putExtras(extras);
        // setup() takes the activity through create, start, resume and visible; device.run() then
        // runs the services it started, such as its manager's LOAD.
        controller = Robolectric.buildActivity(screen, launcher).setup();
        activity = controller.get();
        device.run();
    }

    private void leave() throws Exception {
        // When no screen is up leave() only runs the device, so it can be called twice in a row.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        device.run();
    }

    /** The screen's playlist file holds these tracks (uri, title, type), so its manager loads them. */
    private void givePlaylist(String... tracks) throws IOException {
        // Three strings per track; with six strings n is 2, and any leftover strings are ignored.
        int n = tracks.length / 3;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        // The titles are passed twice, so each track's description equals its title, which the tag
        // test expects in the description section.
        Playlist playlist = new Playlist.PlaylistExpander("mine", "Mine").expand(files, titles, titles, types).build();
        // Only the first track gets an artist and year; sharing it shows them as "Silence (Ann,
        // 1999)".
        playlist.getItem(0).artist = "Ann";
        playlist.getItem(0).year = "1999";
        // Saved under the screen's playlist file name so its manager's LOAD finds these tracks
        // instead of expanding the arrays.
        new Playlist.PlaylistLoader(playlist).save(app, prefix + "_playlist.json");
    }

    /**
     * A local server whose status page /7.html answers with code and page, or hangs up without an
     * answer when code is 0; counts requests.
     */
    private String server(int code, String page, AtomicInteger requests) throws IOException {
        // Port 0 picks a free port; each test's servers are stopped in tearDown.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before answering, so a request the server hangs up on is counted too.
            requests.incrementAndGet();
            if (code == 0) {
                // With code 0 the exchange is closed before any headers, so the client sees the
                // connection drop rather than an HTTP error.
                exchange.close();
                return;
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // The track uri ends in /live; the screen asks for /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private String[] array(String name) {
        // The array is looked up by name from the prefix, e.g. Audio448532_track_titles; a missing
        // array gives id 0, and the lookup then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(prefix + "_track_" + name, "array", app.getPackageName()));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows that are laid out are children; the screen size set in @Config leaves room for
        // the rows the tests read.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private void tap(int position) throws Exception {
        ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click goes through the row's view holder, which exists only for a row that is laid
        // out.
        device.run();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        device.run();
    }

    private Menu menu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void menu(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        device.run();
    }

    /** The row's context menu, as the screen builds it; the named entry is chosen when given. */
    private ContextMenuBuilder contextMenu(int position, int entry) {
        // The menu is built as the framework would for a long press on the row; the loop does not
        // run when entry is 0, so the menu comes back with nothing chosen.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; entry != 0 && i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(app.getString(entry)))
                activity.onContextItemSelected(menu.getItem(i));
        return menu;
    }

    /** The user answers the permission request the screen made, on the system's permission screen. */
    private void answerPermissionRequest(int result) {
        // A screen's permission request shows up as an activity started for a result, with the
        // requested names in its extras; only write access to storage is expected.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(names));
        // The grant is set before the answer arrives, so the screen's own permission check agrees
        // with the result it receives.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(names);
        // The answer arrives in the extras the platform uses for permission results, one result
        // for the one name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private String sharedText() {
        // The next started activity must be a send intent; the shared text is its text extra.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void idle(long millis) {
        // Advances the main looper's clock, running the screen's timed updates that fall within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The track-info dialog's title and its stream section ("-" when hidden). */
    private String trackInfo() {
        // The latest dialog must be showing; the stream section reads "-" when it is hidden.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView stream = dialog.findViewById(R.id.shoutcast_text);
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + " | "
                + (stream.getVisibility() == View.VISIBLE ? stream.getText() : "-");
    }

    @Test
    public void opensWithTitleControlsAndThePlaylistItsManagerBuilds() throws Exception {
        List<String> titles = Arrays.asList(array("titles"));
        start(null);
        assertEquals(app.getString(app.getResources().getIdentifier(prefix + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        // Before any track plays the title says "No track" and both times are zero.
        assertEquals("No track 0:00 0:00", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(titles, rows());
        // No saved playlist yet: the manager expands the arrays and saves them; the next start loads them.
        start(null);
        // The second start loads the playlist the first one saved.
        assertEquals(titles, rows());
        // A damaged playlist file is expanded anew from the arrays.
        leave();
        // A file holding only "{" cannot be parsed as a playlist.
        try (OutputStream out = app.openFileOutput(prefix + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write('{');
        }
        start(null);
        assertEquals(titles, rows());
        // LOAD then EXPAND: nothing saved or a damaged file; LOAD alone: loaded (and saved again).
        List<String> asked = new ArrayList<>();
        // device.started holds every intent started in this test, so the list spans all three
        // starts and the leaves between them.
        for (Intent i : device.started)
            if (i.getComponent().getClassName().equals(manager.getName()))
                asked.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE, SAVE, LOAD, EXPAND]", asked.toString());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        String[] titles = array("titles");
        start(null);
        AudioService service = device.audioService();
        tap(0);
        assertTrue(service.isPlaying());
        assertEquals(titles[0] + " 1:00", text(R.id.track_title) + " " + text(R.id.time_total));
        // The notification brings this screen back.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The notification's content intent opens this same screen and marks that it came from the
        // notification.
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // 2500 ms shows as 0:02, since the time shows whole seconds.
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: hidden after 500 ms, shown again after 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Reported as a change by the user, so the screen seeks the service to 30000 ms, which
        // shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30 30000", text(R.id.time_current) + " " + seekBar.getProgress());

        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));
        // A track that cannot be played says so in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(array("files")[1]), new IOException("gone"));
        // Setting the second track's data source now throws, so skipping to it fails and the play
        // button shows again.
        click(R.id.next);
        assertEquals(app.getString(R.string.audio_service_unable_to_play, titles[1]), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void theMenuSetsModesGoesToTheTrackStopsSharesAndRefreshes() throws Exception {
        start(null);
        AudioService service = device.audioService();
        // Nothing to share yet: the share text names the app.
        menu(R.id.share);
        // The share entry works before any track plays; the text then names the app.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
        tap(0);
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, array("titles")[0]), sharedText());

        // The first click on the repeat indicator repeats the current song.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Run without device.run(), so the refresh action view is still expanded until the
        // manager's answer comes back.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        device.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // On a new start the modes chosen before are restored; the repeat indicator goes from all
        // tracks to off.
        start(null);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetAFileAndALiveStream() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The fields read as 12 current, status 1, peak 30, max 100, 20 unique, 128 kbit/s and the
        // song title; the expected text below shows each.
        String live = server(200, "<html><body>12,1,30,100,20,128,Song A</body></html>", requests);
        String silent = server(404, "", requests);
        AtomicInteger brokenRequests = new AtomicInteger();
        String broken = server(0, "", brokenRequests);
        // Five tracks: an asset, a file, a stream with a status page, one answering 404 and one
        // that hangs up.
        givePlaylist("silence.wav", "Silence", "asset", "http://127.0.0.1:1/song.mp3", "Song", "file",
                live, "Radio", "stream", silent, "Quiet", "stream", broken, "Broken", "stream");
        // One expected text per row for the first four rows; the hang-up row is checked after the
        // loop.
        String[] shown = {"Silence | -", "Song | -", "Radio\n\nSong A | The stream is on the air\nListeners: 12 (20 unique)\n"
                + "Peak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s", "Quiet | -"};
        // Each kind on a fresh screen (Robolectric prepares a managed dialog only when it creates it).
        for (int row = 0; row < shown.length; row++) {
            start(null);
            contextMenu(row, R.string.audio_context_menu_track_info);
            // The progress dialog shows first and is replaced once the device runs the fetch.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            device.run();
            assertEquals(shown[row], trackInfo());
        }
        // The stream without a status page shows its title, and its page is not asked for again.
        contextMenu(3, R.string.audio_context_menu_track_info);
        // Asking for the 404 stream again on the same screen must not fetch its page.
        device.run();
        assertEquals("Quiet | -", trackInfo());
        // Two requests in all: one for the live stream and one for the first ask about the 404
        // stream.
        assertEquals(2, requests.get());
        // A server that hung up may answer another time: it is asked again, except where the
        // screen gives up on a stream after any error.
        int[] asked = new int[2];
        // The hang-up server is asked twice on the same screen; the dialog still shows after each
        // ask.
        for (int ask = 0; ask < 2; ask++) {
            contextMenu(4, R.string.audio_context_menu_track_info);
            device.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            asked[ask] = brokenRequests.get();
        }
        // The first ask reached the server; the second reaches it again unless the screen gives up
        // after any error.
        assertTrue(asked[0] > 0);
        assertEquals(GIVES_UP_AFTER_ANY_ERROR.contains(screen), asked[1] == asked[0]);
    }

    /**
     * A file's tags fill the artist, album and year sections where the screen reads them; an asset
     * that cannot be opened shows just the item's own title and description, or nothing.
     */
    @Test
    public void trackInfoOfATaggedFileAndOfAnAssetThatCannotBeOpened() throws Exception {
        String tagged = "http://127.0.0.1:1/tagged.mp3";
        // The shadow retriever answers these tags for that uri and no genre; the file itself is
        // never fetched.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        givePlaylist(tagged, "Tagged", "file", "gone.wav", "Gone", "asset");
        // A screen shows the title tag or the track's title; the artist, album and year appear
        // only where the screen reads file tags, and "-" stands for a hidden section.
        String[] shown = {(SHOW_TITLE_TAG.contains(screen) ? "Tune" : "Tagged")
                + (SHOW_FILE_TAGS.contains(screen) ? " Bo Best 2001 Tagged" : " - - - Tagged"),
                MISSING_ASSET_SHOWS_NOTHING.contains(screen) ? null : "Gone - - - Gone"};
        for (int row = 0; row < shown.length; row++) {
            start(null);
            contextMenu(row, R.string.audio_context_menu_track_info);
            device.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // After the fetch the progress dialog, id 3, is removed on every screen, even when
            // nothing else is shown.
            assertNull(shadowOf(activity).getDialogById(3));
            // On screens that show nothing for an unopened asset, the latest dialog is still the
            // progress dialog.
            if (shown[row] == null) {
                assertTrue(dialog instanceof ProgressDialog);
                continue;
            }
            assertTrue(dialog.isShowing());
            StringBuilder sections = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
            for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
                // The sections follow the title in a fixed order: artist, album, year,
                // description.
                TextView section = dialog.findViewById(id);
                sections.append(' ').append(section.getVisibility() == View.VISIBLE ? section.getText() : "-");
            }
            assertEquals(shown[row], sections.toString());
        }
    }

    @Test
    public void setsATrackAsAlarmThroughThePermissionFlowsAndTheirRefusals() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Writing system settings starts out refused, so setting a sound first sends the user to
        // the settings screen for this package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(null);
        // Refused first, then allowed; the storage permission is requested only after the allowed
        // round.
        for (boolean allow : new boolean[]{false, true}) {
            contextMenu(0, R.string.audio_context_menu_alarm_sound);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.run();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + app.getPackageName(),
                    settings.getAction() + " " + settings.getData());
            // The user's choice on the settings screen is applied before the result comes back to
            // the screen.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                    allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals(allow, shadowOf(activity).getLastRequestedPermission() != null);
        }
        // Storage is asked for next: refused, then allowed.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // The storage request made in the allowed round is refused first, and no alarm sound is
        // set.
        device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // The screen is recreated (turned) while the system asks: the answer still sets the track.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM, null);
        // The storage permission is revoked so that the next set asks again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // The request code is kept from before the recreation; the answer is then delivered to the
        // new instance with it.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        controller.recreate();
        activity = controller.get();
        device.run();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // A live stream cannot become a sound.
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        // A live stream row answers a toast instead of setting a sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrack() throws Exception {
        givePlaylist("silence.wav", "Silence", "asset", "http://127.0.0.1:1/song.mp3", "Song", "file");
        start(null);
        contextMenu(0, R.string.audio_context_menu_share);
        // The first track's text adds the artist and year given in givePlaylist; the file track
        // adds its uri.
        assertEquals(app.getString(R.string.listening_to, "Silence (Ann, 1999)"), sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Song http://127.0.0.1:1/song.mp3"), sharedText());
        // A menu left over for a row that is gone.
        ContextMenuBuilder stale = new ContextMenuBuilder(activity);
        // An item with group 4 and id 5 belongs to no row the screen built, so it answers an error
        // toast.
        activity.onContextItemSelected(stale.add(4, 5, 0, "Share"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackAndStateSurviveRecreation() throws Exception {
        String[] titles = array("titles");
        AudioService service = device.audioService();
        // AutoPlayTrack is a zero-based index; titles.length is one past the last track, so
        // nothing plays, while 1 plays the second track.
        start(new Intent().putExtra("AutoPlayTrack", titles.length));
        assertTrue(service.isStopped());
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));

        // The track-info dialog is open when the screen is recreated and shows again afterwards
        // with the same text.
        contextMenu(0, R.string.audio_context_menu_track_info);
        device.run();
        controller.recreate();
        activity = controller.get();
        device.run();
        assertEquals(titles[0] + " | -", trackInfo());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(titles[1], service.getCurrentItem().title);
    }

    @Test
    public void anotherPlaylistPlayingLeavesTheControlsAloneAndPrevNextMoveTheScreensCursor() throws Exception {
        start(null);
        AudioService service = device.audioService();
        // The service plays a playlist that is not this screen's, so the screen's controls stay at
        // "No track".
        service.setPlaylist(Tracks.playlist("other"));
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
        device.run();
        assertTrue(service.isPlaying());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // With another playlist playing, next moves only the screen's cursor: the service stays on
        // its first track, and the second row is highlighted.
        click(R.id.next);
        click(R.id.next);
        assertEquals(Tracks.TITLES[0], service.getCurrentItem().title);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The row highlight follows a short delay on the main looper.
        idle(100);
        assertEquals(0, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertTrue(((ColorDrawable) list.getChildAt(1).getBackground()).getColor() != 0);
    }

    @Test
    public void aRowOffersARingtoneOnlyWithTelephony() throws Exception {
        start(null);
        String info = app.getString(R.string.audio_context_menu_track_info), ringtone = app.getString(R.string.audio_context_menu_ringtone),
                notification = app.getString(R.string.audio_context_menu_notification_sound),
                alarm = app.getString(R.string.audio_context_menu_alarm_sound), share = app.getString(R.string.audio_context_menu_share);
        assertEquals(Arrays.asList(info, ringtone, notification, alarm, share), entries(contextMenu(0, 0)));
        // With no phone type the ringtone entry is dropped and the other entries keep their order.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList(info, notification, alarm, share), entries(contextMenu(0, 0)));
    }

    /**
     * Menu titles in menu order, for comparing whole menus.
     */
    private static List<String> entries(Menu menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            entries.add(menu.getItem(i).getTitle().toString());
        return entries;
    }
}
