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
        audio.loadTask = null;
        audio.gettingTrackInfo = null;

        audio.trackInfoTitle = item.title;

        // A null info still leads to dialog 2, with empty year, artist and album instead of
        // nulls.
        if (null == info) {
            audio.trackInfoYear = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        } else {
            audio.trackInfoYear = info.year;
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        // Set after the scroll reset and before showDialog(2).
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
