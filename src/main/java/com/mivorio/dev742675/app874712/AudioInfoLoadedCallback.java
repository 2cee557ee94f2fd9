/*
 * A track-info callback that closes waiting dialog 3 and clears the activity's pending job fields.
 * It copies the item's title and description, plus the artist, album and year from the result,
 * into the activity, then shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class AudioInfoLoadedCallback
    implements TrackInfoListener {

  private final Audio448980 activity;
  private final AudioItem item;

  AudioInfoLoadedCallback(Audio448980 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // remove the waiting dialog as we no longer need it
    activity.removeDialog(3);
    activity.trackInfoJob = null;
    activity.gettingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with the artist, album and year left blank.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // show the track info dialog
    activity.showDialog(2);
  }
}
