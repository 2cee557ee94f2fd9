/*
 * Relays AudioLoader results for one item to Audio448574, which shows the loaded status with that
 * item through showTrackInfo.
 */
package com.mivorio.dev742675.app874712;

/**
 * Load listener for a single item's track info.
 */
final class Audio448974StreamInfoListener implements AudioLoader.AudioLoadListener {
  final Audio448574 outer;
  final AudioItem item;

  Audio448974StreamInfoListener(Audio448574 audio448574, AudioItem audioitem) {
    outer = audio448574;
    item = audioitem;
  }

  @Override
  public final void onLoaded(TrackInfo2 ti2) {
    outer.showTrackInfo(item, ti2);
  }

  @Override
  public final void onError(String reason, int responseCode) {
    // Only these two codes carry the stream url, so only they set lastBadHtml; a connection
    // error's message is dropped.
    if(responseCode == AudioLoader.ERROR_BAD_STATUS || responseCode == AudioLoader.ERROR_NO_STATUS_PAGE)
      outer.lastBadHtml = reason;
  }
}
