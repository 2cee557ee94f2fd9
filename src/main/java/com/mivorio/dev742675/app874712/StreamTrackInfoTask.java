package com.mivorio.dev742675.app874712;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file by uri, a web address or a local path: execute(uri). */
class StreamTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        listener.onTrackInfo((TrackInfo) info);
    }
}
