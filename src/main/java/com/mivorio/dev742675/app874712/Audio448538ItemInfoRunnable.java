package com.mivorio.dev742675.app874712;

/**
 * Fallback that shows the item's own title and description with blank metadata. It removes the
 * progress dialog and clears the track-info task and pending item first, as the TrackInfoListener
 * does.
 */
final class Audio448538ItemInfoRunnable implements Runnable {

    final Audio448574 audio;

    final AudioItem item;

    Audio448538ItemInfoRunnable(final Audio448574 audio, final AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
