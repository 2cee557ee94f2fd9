package com.mivorio.dev742675.app874712;

final class Audio448579$17 implements TrackInfoListener {
    final private AudioItem item;
    private final Audio448579 audio;

    Audio448579$17(Audio448579 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Notifies when the track info is fetched
     *
     * @param trackInfo the fetched track info, or null
     */
    @Override
    public final void onTrackInfoFetched(TrackInfo trackInfo) {
        // The track info dialog is rebuilt with fresh values. Title and description always come
        // from the item.
        audio.removeDialog(3);
        Audio448579.access$5300(audio);
        audio.infoTitle = item.title;
        if(trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            // Null track info clears these fields, so values from the previous track never show.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio448579.access$5100(audio);
        // The flag is set before showDialog(2) is called.
        audio.trackInfoShowing = true;
        Audio448579.access$5500(audio);
        audio.showDialog(2);
    }
}
