package com.mivorio.dev742675.app874712;

/**
 * Download callback for a single item's track info.
 */
final class Audio448974$16 implements TrackInfoDownloader.DownloadCallback {
  final Audio448974 outer;
  final AudioItem item;

  Audio448974$16(Audio448974 audio448974, AudioItem audioitem) {
    outer = audio448974;
    item = audioitem;
  }

  @Override
  public final void onLoaded(TrackInfo2 ti2) {
    Audio448974.showTrackInfo(outer, item, ti2);
  }

  @Override
  public final void onFailure(String reason, int responseCode) {
    // Only codes -3 and -1 record the reason. Other failures change nothing.
    if(responseCode == -3 || responseCode == -1)
      outer.lastBadHtml = reason;
  }
}
