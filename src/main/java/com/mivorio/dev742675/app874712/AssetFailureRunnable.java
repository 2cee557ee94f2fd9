/*
 * Ends a track-info request on an Audio448986 without reading tags: dialog 3 is removed,
 * pendingTask and pendingItem are cleared, and dialog 2 opens with only the captured item's title
 * and description.
 */
package com.mivorio.dev742675.app874712;

final class AssetFailureRunnable implements Runnable {
	AssetFailureRunnable(Audio448986 audio0, AudioItem item0) {
		activity = audio0;
		item = item0;
	}

  /**
   * Shows dialog 2 with only the item's title and description; every other track-info field is
   * cleared.
   */
  public final void run() {   
    activity.removeDialog(3);
    activity.pendingTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    // Dialog 2 starts at scroll offset 0, not at the offset a previous dialog left.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);   
  }

  private AudioItem item;
private final Audio448986 activity;
}
