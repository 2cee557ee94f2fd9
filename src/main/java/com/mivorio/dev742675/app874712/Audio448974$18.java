package com.mivorio.dev742675.app874712;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio448974$18 implements Runnable {
  final Audio448974 outer;
  final AudioItem item;

  Audio448974$18(Audio448974 audio448974, AudioItem audioitem) {
    outer = audio448974;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio448974.clearTrackInfo(outer);
    // Unlike the TrackInfoListener path, this runs before the fields are filled.
    Audio448974.prepareTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio448974.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
