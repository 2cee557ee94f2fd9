package com.mivorio.dev742675.app874712;

/** Receives the tags read by AssetInfoLoader or StreamTrackInfoTask. */
interface TrackInfoListener {
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
