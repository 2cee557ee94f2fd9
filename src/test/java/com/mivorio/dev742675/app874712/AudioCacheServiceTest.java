/*
 * Exercises the audio cache service against a local HTTP server on a free port, with AsyncTasks
 * run in place. Each test drives the service by a start intent or a direct call. It then runs the
 * worker IntentServices the service started (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) one request at a time through run(). Finally it checks the local broadcasts
 * gathered by the receiver set up in setUp, the files on disk and whether the foreground
 * notification was stopped. The LocalBroadcastManager instance and the static registry of cache
 * maps outlive a test, so setUp resets both before a service is built.
 */
package com.mivorio.dev742675.app874712;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name; all of them are built by appending to it, so a change
     * in the app's package must be mirrored here.
     */
    private static final String X = "com.mivorio.dev742675.app874712.";
    /**
     * Result suffixes the receiver listens for; a result left out of this list never reaches
     * broadcasts, so received() would answer null as if it had not been sent.
     */
    private static final String[] RESULTS = {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE",
            "ERROR", "DELETED", "LOADED", "SAVED", "CANCELLED"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down once the first half of /slow.mp3 has been flushed, so a test knows the download
     * is in the middle of its transfer.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler before the second half for up to 10 seconds; tearDown releases
     * it too, so a handler still waiting does not outlast the test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it while a test thread may replace it, as
     * the overwrite test does.
     */
    private volatile byte[] track = "ID3 first take".getBytes();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs synchronously on the calling thread, so loads and saves
        // finish inside the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // LocalBroadcastManager keeps one instance per process: the receivers of earlier tests go with it
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The filter needs every result action, since a broadcast with an action not in it is not
        // delivered.
        IntentFilter filter = new IntentFilter();
        for (String result : RESULTS) {
            filter.addAction(X + "AudioCache.broadcast." + result);
        }
        // A filter rejects an intent that carries any category it does not list, so the default
        // category is added to let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // the registry is static: maps of earlier tests are dropped
        for (String name : new String[] {"audio_cache.dat", "Audio448558_cache.dat"}) {
            // Passing null drops the map registered under each cache file name these tests use, so
            // no test starts with entries from an earlier one.
            AudioCacheService.registerCacheMap(name, null);
        }
        // The service is only created here; each test starts its work itself, by a start command
        // or a direct call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // /page.mp3 answers an HTML page with an HTML content type, which the downloader must
        // reject; every other path answers the current track bytes as audio.
        byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : track;
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        if (path.equals("/missing.mp3")) {
            // Length -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/slow.mp3")) {
            // Announces 2000 bytes but sends 1000 and flushes, then waits on slowRelease before
            // sending the rest, so the client is blocked mid-read while the test cancels.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            slowRequested.countDown();
            try {
                slowRelease.await(10, SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(new byte[1000]);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Takes the next service start queued on the application and asserts its class, so a test
     * fails when the service started something other than what it expects.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started request of that service as its worker thread would, then delivers the broadcasts. */
    private <T extends IntentService> void run(Class<T> serviceClass) {
        // Builds the IntentService for the next start of that class, handles the intent
        // synchronously on the test thread and destroys it; the main looper is then idled so the
        // broadcasts the work sent are delivered to the receiver.
        Robolectric.buildIntentService(serviceClass, nextStarted(serviceClass)).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first broadcast with that result, or null when none came, which tests use to
     * assert that a result was never sent.
     */
    private Intent received(String result) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + result)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Collects, in the order received, the status extra of every STATUS_CHANGE broadcast about
     * that uri.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "extra.FILE"))) {
                list.add(intent.getStringExtra(X + "extra.STATUS"));
            }
        }
        return list;
    }

    /**
     * A PLAY request for AudioService; when auto-play fires it after a download, it shows up as
     * the application's next started service.
     */
    private PendingIntent playIntent() {
        Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService");
        return PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadIntentCachesTheTrackAndStartsAutoPlay() throws IOException {
        String uri = base + "/track.mp3";
        Intent download = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", playIntent());
        // Flags 0 and start id 1, as the first start of the service would have.
        controller.withIntent(download).startCommand(0, 1);
        // The service is in the foreground while a download is pending; every test later checks
        // that this ends.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        run(FileDownloader.class);

        String path = received("DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, received("DOWNLOADING").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.isInCache(uri));
        assertEquals(X + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackAnswersAlreadyInCacheAndOverwriteFetchesItAgain() throws IOException {
        // Reaches the service through its binder's reference, as a bound client does, rather than
        // through the controller.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
        String uri = base + "/track.mp3";
        bound.downloadFile(uri);
        run(FileDownloader.class);
        String path = bound.getFilePath(uri);
        broadcasts.clear();

        // A second plain request for a cached uri still returns true, but answers ALREADY_IN_CACHE
        // with the same path and starts no downloader.
        assertTrue(bound.downloadFile(uri));
        ShadowLooper.idleMainLooper();
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        track = "ID3 second take".getBytes();
        // With its second argument true the request fetches the uri again, and the new bytes
        // replace the file at the same path.
        assertTrue(bound.download(uri, true, false, null));
        run(FileDownloader.class);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        String uri = base + "/track.mp3";
        service.downloadFile(uri);
        run(FileDownloader.class);
        String path = service.getFilePath(uri);

        controller.withIntent(new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();

        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(service.isInCache(uri));
        assertFalse(service.deleteCachedFile(uri));
    }

    @Test
    public void cancelStopsTheRunningDownloadWithoutAnError() throws InterruptedException {
        String uri = base + "/slow.mp3";
        // The /slow.mp3 download is started on a downloader built by hand, so the test can feed it
        // a second request while the first is still running.
        service.downloadFile(uri);
        Intent start = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        assertTrue(slowRequested.await(10, SECONDS));

        // cancelDownload starts FileDownloader again; that request goes to the same running
        // instance as start id 2, as Android delivers it while the service lives.
        service.cancelDownload(uri);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // the downloader goes on with the downloads queued behind the cancelled one
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        slowRelease.countDown();
        // The downloader's worker looper is private to IntentService, so it is read by reflection
        // and idled until the queued work, the cancelled download included, has finished.
        shadowOf(ReflectionHelpers.<Looper>getField(downloader, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertNull(received("ERROR"));
        // The partial file of the cancelled download is not left in the cache directory.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpErrorHtmlPageAndUnwritableDirectoryEndInErrors() throws IOException {
        // The cache directory the default map writes to; the third case replaces it with a plain
        // file.
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        String[] uris = {base + "/missing.mp3", base + "/page.mp3", base + "/track.mp3"};
        // Each error message must hold the matching fragment: the HTTP status, the rejected
        // content type, or the name of the directory that could not be written.
        String[] messages = {"404", "text/html", directory.getName()};
        for (int i = 0; i < uris.length; i++) {
            // Only the third round breaks the directory, so the first two see it intact.
            if (i == 2) {
                // the cache directory's place is taken by a plain file
                assertTrue(directory.delete() && directory.createNewFile());
            }
            // Cleared each round so received("ERROR") finds this round's broadcast and not an
            // earlier one.
            broadcasts.clear();
            service.downloadFile(uris[i]);
            run(FileDownloader.class);

            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uris[i]).state);
            assertTrue(received("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains(messages[i]));
            assertFalse(service.isInCache(uris[i]));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void switchFileAndMergeAndDeleteCarryEntriesBetweenCacheFiles() throws IOException {
        // an earlier run kept a screen's own cache file
        service.switchFile("Audio448558_cache.dat");
        // switchFile starts a loader for the named file; the map is usable only after it runs.
        run(AudioCacheLoader.class);
        service.setFlag("http://a/1.mp3", true);
        service.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
        // Destroying the service starts a saver for its current file, which run() executes.
        controller.destroy();
        run(AudioCacheSaver.class);
        // Dropping the registered map makes the next service read the screen's file from disk
        // rather than reuse the map in memory.
        AudioCacheService.registerCacheMap("Audio448558_cache.dat", null);

        // as the screens call it: the shared file, then the screen's file merged in and deleted
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.switchFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        service.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
        // mergeAndDelete starts another loader, which reads the named file into the current map,
        // deletes the file and answers LOADED with its name.
        service.mergeAndDelete("Audio448558_cache.dat");
        run(AudioCacheLoader.class);

        assertEquals("Audio448558_cache.dat", received("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(service.isInCache("http://a/1.mp3"));
        assertFalse(app.getFileStreamPath("Audio448558_cache.dat").exists());
        // With the file already gone a second merge starts no service at all.
        service.mergeAndDelete("Audio448558_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        controller.destroy();
        run(AudioCacheSaver.class);
        // The saved shared file is read straight from disk to show that the merged and the queued
        // entries were both kept.
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, saved.getStatus("http://a/2.mp3"));
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenToItsOwnCacheFile() throws IOException {
        service.switchFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        String uri = base + "/track.mp3";
        // The download starts while audio_cache.dat is the current file, with auto-play on.
        service.download(uri, false, true, playIntent());
        Intent download = nextStarted(FileDownloader.class);
        // The switch, with its save and load, happens before the downloader runs, so the download
        // ends under a different file.
        service.switchFile("Audio448558_cache.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        // The finished download starts AudioCacheUpdater, which records the track in the file that
        // was current when it was asked for, not in the one loaded now.
        run(AudioCacheUpdater.class);

        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(uri));
        assertFalse(service.hasItem(uri));
        assertNotNull(received("DOWNLOADED"));
        assertEquals(X + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
