package com.mivorio.dev742675.app874712;

final class AssetFailureRunnable implements Runnable {
	AssetFailureRunnable(Audio448986 audio0, AudioItem item0) {
		this$0 = audio0;
		item = item0;
	}

  /**
   * Shows dialog 2 with only the item's title and description; every other track-info field is
   * cleared.
   */
  public final void run() {   
    this$0.removeDialog(3);
    this$0.pendingTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = this.item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = this.item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);   
  }

  private AudioItem item;
private final Audio448986 this$0;
}
