package com.mivorio.dev742675.app874712;

/**
 * Shows the same info dialog with no track details. Fields are cleared to empty so values from an
 * earlier track do not show.
 */
final class Audio448561$18 implements Runnable {
    final /* synthetic */ Audio448986 this$0;
    final /* synthetic */ AudioItem item;

    Audio448561$18(Audio448986 this$0, AudioItem ai) {
        this.this$0 = this$0;
        this.item = ai;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;

        this.this$0.trackInfoScrollY = 0;

        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
