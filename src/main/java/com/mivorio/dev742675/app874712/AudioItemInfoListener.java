package com.mivorio.dev742675.app874712;

final class AudioItemInfoListener implements TrackInfoListener {

    final Audio448975 audio;
    final AudioItem item;

    AudioItemInfoListener(Audio448975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3: progress, dialog 2: track info
        audio.removeDialog(3);
        Audio448975.access$5300(audio);

        audio.trackName = item.name;

        // A null info still leads to dialog 2, with empty title, artist and album instead of
        // nulls.
        if (null == info) {
            audio.infoTitle = "";
            audio.infoArtist = "";
            audio.infoAlbum = "";
        } else {
            audio.infoTitle = info.title;
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
        }

        audio.infoExtra = "";

        audio.trackUrl = item.url;

        Audio448975.access$5100(audio);
        // Set after access$5100 and before access$5500 and showDialog(2).
        audio.infoReady = true;

        Audio448975.access$5500(audio);
        audio.showDialog(2);
    }
}
