package com.mivorio.dev742675.app874712;

final class Audio449006$18 implements Runnable {
    final Audio449006 outer;
    final AudioItem item;

    Audio449006$18(Audio449006 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows only the title and description. Every other track field is cleared
        // so no earlier values remain in the dialog.
        outer.removeDialog(3);
        Audio449006.access$5300(outer);
        Audio449006.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio449006.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
