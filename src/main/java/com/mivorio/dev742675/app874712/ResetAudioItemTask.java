/*
 * A Runnable that closes waiting dialog 3, clears the pending track-info job and opens dialog 2
 * with only the item's title and description. It leaves the artist, album, year and shoutcast
 * fields empty and resets the scroll to the top.
 */
package com.mivorio.dev742675.app874712;

final class ResetAudioItemTask
    implements Runnable {

  private final Audio448980 activity;
  private final AudioItem item;

  ResetAudioItemTask(Audio448980 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // remove the waiting dialog as we no longer need it
    activity.removeDialog(3);
    activity.trackInfoJob = null;
    activity.gettingTrackInfoItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    // show the track info dialog
    activity.showDialog(2);
  }
}
