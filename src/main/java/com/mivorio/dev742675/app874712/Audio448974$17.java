package com.mivorio.dev742675.app874712;

/**
 * Shows the track info dialog for item once the TrackInfo is known.
 */
final class Audio448974$17 implements TrackInfoListener {
  final Audio448974 outer;
  final AudioItem item;

  Audio448974$17(Audio448974 audio448974, AudioItem audioitem) {
    outer = audio448974;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audio448974.clearTrackInfo(outer);
    outer.trackInfoTitle = item.title;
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
    Audio448974.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    // This runs after the views are updated and before the dialog is shown.
    Audio448974.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
