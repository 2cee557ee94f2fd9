package com.mivorio.dev742675.app874712;

/**
 * Shows the same info dialog with no track details. Fields are cleared to empty so values from an
 * earlier track do not show.
 */
final class Audio448561$18 implements Runnable {
    final /* synthetic */ Audio448561 this$0;
    final /* synthetic */ AudioItem item;

    Audio448561$18(Audio448561 this$0, AudioItem ai) {
        this.this$0 = this$0;
        this.item = ai;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio448561.access$5300(this.this$0);
        Audio448561.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;

        Audio448561.access$5100(this.this$0);

        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
