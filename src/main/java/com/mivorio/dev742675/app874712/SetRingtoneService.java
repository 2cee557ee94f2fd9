/*
 * Handles each request on the IntentService's worker thread, one intent at a time. onHandleIntent
 * reads the track, its playlist folder and the ringtone type from extras keyed by PREFIX.
 * setAsDefault then opens the source through open, copies it with copy into a new MediaStore entry
 * or public file, and passes the resulting content uri to RingtoneManager. Any IOException or
 * RuntimeException along that path is printed and reported as the ERROR broadcast, so a caller
 * learns the outcome only through the local broadcast.
 */
package com.mivorio.dev742675.app874712;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the matching
 * public folder of the external storage (Ringtones, Notifications, Alarms), adds it to the
 * MediaStore and sets it through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra keys and broadcast actions are this prefix plus a suffix, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev742675.app874712.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after setAsDefault returns normally. A missing item or
        // uri therefore also broadcasts ERROR.
        String result = PREFIX + "ERROR";
        try {
            if (item != null && item.uri != null) {
                setAsDefault(item, folder, type);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent matches only
        // filters that contain all of its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // Notification goes to Notifications and alarm to Alarms; every other type value, ringtone
        // included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // For example, "tracks/song.mp3" gives "song.mp3". A uri without a path gives null, so the
        // fallback name is used.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null)
            name = "track";
        // A name ending in ".mp3" gives "audio/mpeg". A name with no known extension gives null,
        // which the default below replaces.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;

        // The source is opened before any MediaStore entry or file exists, so failing to open it
        // leaves nothing behind; the finally block closes it on every path.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the MediaStore makes the file in the type's folder and the
                // track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + name);
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // Removes the entry inserted above so a failed copy leaves no empty or partial
                    // track, then rethrows so the caller broadcasts ERROR.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream below throws.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null)
                    throw new IOException("MediaStore refused " + file);
            }
        } finally {
            in.close();
        }
        // Reached only with a non-null uri. If the system refuses the change, the exception it
        // throws ends in the ERROR broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // Closes the output even when reading or writing fails. The input is not closed here;
            // the caller owns it.
            out.close();
        }
    }

    /** Assets are relative to the playlist folder; remote tracks are fetched; others are file paths. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        if (item.isRemote())
            return new URL(item.uri).openStream();
        // Anything neither asset nor remote is treated as a file-system path.
        return new FileInputStream(item.uri);
    }
}
