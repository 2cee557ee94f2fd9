/*
 * Handles the result of a track-info lookup for one audio item. It clears the activity's pending
 * task and dialog 3, copies the title, artist, album, year and description into the activity's
 * fields, resets the scroll position and then shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class AssetTrackInfoListener implements TrackInfoListener {
	AssetTrackInfoListener(Audio448986 audio, AudioItem item0) {
		activity = audio;
		item = item0;
	}

  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings.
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
    activity.trackInfoDescription = this.item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  private final Audio448986 activity;
private final AudioItem item;
}
