package com.mivorio.dev742675.app874712;

/**
 * Fills in the item's details from the received track info
 * and shows the details dialog.
 */
final class Audio448580FileInfoListener implements TrackInfoListener {
    private final Audio448986 audio;
    private final AudioItem audioItem;
    Audio448580FileInfoListener(Audio448986 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);

        audio.pendingTask = null;
        audio.pendingItem = null;

        audio.trackInfoTitle= audioItem.title;

        // Without track info the artist, album and year become empty strings, never null.
        if (ti != null) {
            audio.trackInfoArtist= ti.artist;
            audio.trackInfoAlbum= ti.album;
            audio.trackInfoYear= ti.year;
        } else {
            audio.trackInfoArtist= "";
            audio.trackInfoAlbum= "";
            audio.trackInfoYear= "";
        }

        // The shoutcast text is always cleared; the description comes from the item, not the info.
        audio.trackInfoShoutcast= "";
        audio.trackInfoDescription= audioItem.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo= true;

        audio.showDialog(2);
    }
}
