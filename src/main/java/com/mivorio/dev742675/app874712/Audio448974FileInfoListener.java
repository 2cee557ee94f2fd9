/*
 * TrackInfoListener for one item of an Audio448574. On a result it clears trackInfoTask and
 * pendingItem, takes the title and description from the item and the artist, album and year from
 * the TrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

/**
 * Shows the track info dialog for item once the TrackInfo is known.
 */
final class Audio448974FileInfoListener implements TrackInfoListener {
  final Audio448574 outer;
  final AudioItem item;

  Audio448974FileInfoListener(Audio448574 audio448574, AudioItem audioitem) {
    outer = audio448574;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // With a null TrackInfo these three fields become empty strings, not null, and the dialog
    // still opens.
    if(ti != null) {
      outer.trackInfoArtist = ti.artist;
      outer.trackInfoAlbum = ti.album;
      outer.trackInfoYear = ti.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
