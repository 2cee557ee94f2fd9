package com.mivorio.dev742675.app874712;

final class Audio448535$18 implements Runnable {
    Audio448535$18(final Audio448535 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio448535 audio;
    final AudioItem item;

    @Override
    public final void run() {
        // The same path as the track-info callback, but with no track info: only title and
        // description come from the item, the rest are blank.
        this.audio.removeDialog(3);
        Audio448535.access$5300(this.audio);
        // Here access$5500 runs before the fields are filled, not after access$5100.
        Audio448535.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio448535.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
