package com.mivorio.dev742675.app874712;

final class AssetTrackInfoListener implements TrackInfoListener {
	AssetTrackInfoListener(Audio448986 audio, AudioItem item0) {
		this$0 = audio;
		item = item0;
	}

  /**
   * Dialog 3 is removed before dialog 2 opens. Without track info, artist, album and year become
   * empty; title and description always come from the item.
   */
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  private final Audio448986 this$0;
private final AudioItem item;
}
