/*
 * Runnable for one item of an Audio448574 that removes dialog 3, clears trackInfoTask and
 * pendingItem, sets every info field and shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio448974ItemInfoRunnable implements Runnable {
  final Audio448574 outer;
  final AudioItem item;

  Audio448974ItemInfoRunnable(Audio448574 audio448574, AudioItem audioitem) {
    outer = audio448574;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are set to empty strings so no values from an earlier item
    // remain.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
