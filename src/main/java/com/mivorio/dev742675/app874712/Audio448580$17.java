package com.mivorio.dev742675.app874712;

/**
 * Fills in the item's details from the received track info
 * and shows the details dialog.
 */
final class Audio448580$17 implements TrackInfoListener {
    private final Audio448580 audio;
    private final AudioItem audioItem;
    Audio448580$17(Audio448580 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);

        Audio448580.access$5300(audio);

        audio.nowPlayingTitle= audioItem.title;

        // Without track info the artist, album and genre become empty strings, never null.
        if (ti != null) {
            audio.nowPlayingArtist= ti.artist;
            audio.nowPlayingAlbum= ti.album;
            audio.nowPlayingGenre= ti.genre;
        } else {
            audio.nowPlayingArtist= "";
            audio.nowPlayingAlbum= "";
            audio.nowPlayingGenre= "";
        }

        // The comment is always cleared; the description comes from the item, not the track info.
        audio.nowPlayingComment= "";
        audio.nowPlayingDescription= audioItem.description;

        Audio448580.access$5100(audio);

        // Set before access$5500 runs, unlike Audio448580$18, which calls it before the fields are
        // filled.
        audio.nowPlayingShown= true;

        Audio448580.access$5500(audio);

        audio.showDialog(2);
    }
}
