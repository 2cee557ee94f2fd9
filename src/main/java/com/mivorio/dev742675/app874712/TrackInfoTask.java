package com.mivorio.dev742675.app874712;

import android.os.AsyncTask;

/**
 * A background reader of track info for the track-info dialog: AudioLoader (live stream status),
 * AssetInfoLoader (tags of a bundled asset) or StreamTrackInfoTask (tags of a file by uri). Each
 * hands its result to its listener on the main thread, and not at all once cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
