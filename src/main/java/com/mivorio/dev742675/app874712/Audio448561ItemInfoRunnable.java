/*
 * Shows dialog 2 for one item with no tag lookup. After dismissing dialog 3 and clearing
 * pendingTask and pendingItem, it takes title and description from the item and sets artist,
 * album, year and shoutcast to empty strings.
 */
package com.mivorio.dev742675.app874712;

final class Audio448561ItemInfoRunnable implements Runnable {
    final Audio448986 activity;
    final AudioItem item;

    Audio448561ItemInfoRunnable(Audio448986 activity, AudioItem ai) {
        this.activity = activity;
        this.item = ai;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.trackInfoScrollY = 0;

        // The flag is set and all fields are written before showDialog(2) runs.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
