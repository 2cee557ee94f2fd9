/*
 * Writes one item's track info into the Audio448986 activity and shows dialog 2 once the tag read
 * finishes. Dialog 3 is removed and pendingTask and pendingItem are nulled first, so the activity
 * no longer tracks a fetch. Title and description always come from the item.
 */
package com.mivorio.dev742675.app874712;

final class Audio448579FileInfoListener implements TrackInfoListener {
    final private AudioItem item;
    private final Audio448986 audio;

    Audio448579FileInfoListener(Audio448986 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Notifies when the track info is fetched
     *
     * @param trackInfo the fetched track info, or null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result gives empty strings for artist, album and year instead of null.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
