package com.mivorio.dev742675.app874712;

final class Audio448579$18 implements Runnable {
    final private AudioItem item;
    private final Audio448579 audio;

    Audio448579$18(Audio448579 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback when no track info is available. It shows only the item's title and
        // description and leaves every other field empty.
        audio.removeDialog(3);
        Audio448579.access$5300(audio);
        // Unlike the listener path, access$5500 runs here before the fields are filled.
        Audio448579.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio448579.access$5100(audio);
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
