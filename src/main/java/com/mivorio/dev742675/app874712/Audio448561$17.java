package com.mivorio.dev742675.app874712;

final class Audio448561$17 implements TrackInfoListener {
    final /* synthetic */ Audio448986 this$0;
    final /* synthetic */ AudioItem item;

    Audio448561$17(Audio448986 this$0, AudioItem ai) {
        this.this$0 = this$0;
        this.item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;

        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year empty instead of null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;

        this.this$0.trackInfoScrollY = 0;

        // Set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);
    }
}
