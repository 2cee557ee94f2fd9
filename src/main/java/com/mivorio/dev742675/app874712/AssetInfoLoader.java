package com.mivorio.dev742675.app874712;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset: execute(assetFileDescriptor); closes the descriptor. */
class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to read from it
            }
            try {
                file.close();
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
