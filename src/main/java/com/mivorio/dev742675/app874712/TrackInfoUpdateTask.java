package com.mivorio.dev742675.app874712;

final class TrackInfoUpdateTask implements Runnable {
    final Audio448978 audio;
    final AudioItem item;

    TrackInfoUpdateTask(Audio448978 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio448978.access$5300(this.audio);
        Audio448978.access$5500(this.audio);
        // Fills the same fields as TrackInfoReadyCallback without track info. Title and
        // description come from the item, and the rest are blank.
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio448978.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
