package com.mivorio.dev742675.app874712;

/**
 * Fallback that shows the item's own title and description with blank metadata. It removes the
 * dialog and runnable first, as the TrackInfoListener does.
 */
final class Audio448538$18 implements Runnable {

    final Audio448538 audio;

    final AudioItem item;

    Audio448538$18(final Audio448538 audio, final AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.removeTrackInfoRunnable();
        // Media info is cancelled before the fields are filled so nothing overwrites them.
        this.audio.cancelMediaInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.formatTrackInfoTitle();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
