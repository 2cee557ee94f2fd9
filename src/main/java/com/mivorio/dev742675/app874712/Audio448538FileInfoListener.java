package com.mivorio.dev742675.app874712;

/**
 * Track info result for one item. It removes the progress dialog and clears the track-info task
 * and pending item first, so the fetch is no longer recorded as running.
 */
final class Audio448538FileInfoListener implements TrackInfoListener {

    final Audio448574 audio;
    final AudioItem item;

    Audio448538FileInfoListener(final Audio448574 audio, final AudioItem audioitem) {
        super();
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo incomingTrackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;

        // Title and description always come from the item, not from the incoming info.
        this.audio.trackInfoTitle = this.item.title;
        if (incomingTrackInfo != null) {
            this.audio.trackInfoArtist = incomingTrackInfo.artist;
            this.audio.trackInfoAlbum = incomingTrackInfo.album;
            this.audio.trackInfoYear = incomingTrackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared, since this path has no Shoutcast data.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
