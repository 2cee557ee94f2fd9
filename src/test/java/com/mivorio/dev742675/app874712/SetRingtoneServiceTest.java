/*
 * Robolectric tests that run SetRingtoneService once, with an intent carrying a file track and the
 * alarm ringtone type. Each test then checks the local broadcast the service sends and the default
 * alarm it leaves in RingtoneManager. setAsAlarm registers the recorder before the service runs
 * and idles the main looper afterwards, so broadcasts are in the returned list when the assertions
 * read it. On success the media store row and the copied bytes are checked; a missing file must
 * give one ERROR broadcast and no alarm.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * This is the prefix of every action and extra name the service uses; keys are built as P plus
     * the name.
     */
    private static final String P = "com.mivorio.dev742675.app874712.SetRingtoneService.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> setAsAlarm(String path) {
        List<Intent> results = Tracks.record(app, P + "RINGTONE_SET", P + "ERROR");
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(path, "Wake up", "", AudioItem.TrackType.FILE));
        // The cast picks the String overload of putExtra, since a bare null would be ambiguous.
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's intent handling directly on the test thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper, so it must be idled before the list
        // is read.
        ShadowLooper.idleMainLooper();
        return results;
    }

    @Test
    public void aTrackBecomesTheDefaultAlarm() throws Exception {
        File track = folder.newFile("wake.mp3");
        // Four bytes are written; the eight-byte read buffer below would show a longer copy as a
        // count above 4.
        byte[] bytes = {1, 2, 3, 4};
        Files.write(track.toPath(), bytes);

        List<Intent> results = setAsAlarm(track.getPath());

        assertEquals(P + "RINGTONE_SET", results.get(0).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Cursor row = app.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(row.moveToFirst());
        // The check joins three fields: the relative path with slashes stripped, the IS_ALARM flag
        // and the title. It expects the Alarms folder, flag 1 and the AudioItem's title.
        assertEquals("Alarms 1 Wake up", row.getString(0).replace("/", "") + " " + row.getInt(1) + " " + row.getString(2));
        row.close();
        InputStream copy = app.getContentResolver().openInputStream(alarm);
        byte[] read = new byte[8];
        assertEquals(4, copy.read(read));
        copy.close();
        assertArrayEquals(bytes, Arrays.copyOf(read, 4));
    }

    @Test
    public void aTrackThatCannotBeFoundIsAnError() {
        // The file is never created, so the service cannot find the track.
        List<Intent> results = setAsAlarm(new File(folder.getRoot(), "gone.mp3").getPath());

        assertEquals(1, results.size());
        assertEquals(P + "ERROR", results.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
