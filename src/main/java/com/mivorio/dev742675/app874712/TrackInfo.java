package com.mivorio.dev742675.app874712;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file does not have is null. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
