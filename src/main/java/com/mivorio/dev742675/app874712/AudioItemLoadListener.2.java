/*
 * Passes loaded track info to the activity's showTrackInfo. Load errors record the bad HTML on the
 * activity only for codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev742675.app874712;

final class AudioItemLoadListener
    implements TrackInfoFetcher.AudioLoadListener {

  private final Audio448980 activity;
  private final AudioItem item;

  AudioItemLoadListener(Audio448980 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
    activity.showTrackInfo(item, trackInfo2);
  }

  @Override
  public final void onLoadError(String badHtml, int errorCode) {
    if (errorCode != -3 && errorCode != -1) return;
    activity.lastBadHtml = badHtml;
  }
}
