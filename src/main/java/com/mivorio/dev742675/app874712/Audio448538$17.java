package com.mivorio.dev742675.app874712;

/**
 * Track info result for one item. It clears the pending dialog and runnable first so the runnable
 * does not also fire.
 */
final class Audio448538$17 implements TrackInfoListener {

    final Audio448538 audio;
    final AudioItem item;

    Audio448538$17(final Audio448538 audio, final AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo incomingTrackInfo) {
        this.audio.removeDialog(3);
        this.audio.removeTrackInfoRunnable();

        // Title and description always come from the item, not from the incoming info.
        this.audio.trackInfoTitle = this.item.title;
        if (incomingTrackInfo != null) {
            this.audio.trackInfoArtist = incomingTrackInfo.artist;
            this.audio.trackInfoAlbum = incomingTrackInfo.album;
            this.audio.trackInfoYear = incomingTrackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared, since this path has no Shoutcast data.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.formatTrackInfoTitle();
        this.audio.showingTrackInfo = true;
        this.audio.cancelMediaInfo();
        this.audio.showDialog(2);
    }
}
