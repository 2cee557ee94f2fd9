package com.mivorio.dev742675.app874712;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final Audio448978 audio;
    final AudioItem item;

    TrackInfoReadyCallback(Audio448978 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio448978.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        // With no track info, artist, album and genre become empty strings rather than null,
        // matching TrackInfoUpdateTask.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio448978.access$5100(this.audio);
        // The flag is set before the dialog is shown.
        this.audio.trackInfoShown = true;
        Audio448978.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
