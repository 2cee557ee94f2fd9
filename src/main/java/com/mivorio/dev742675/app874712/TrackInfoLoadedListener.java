/*
 * Fills the activity's track info fields once track details arrive, then opens dialog 2 to show
 * them. It first dismisses dialog 3 and clears fetchTask and pendingItem, so no fetch is still
 * marked as in progress.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio448988 audio;
    final AudioItem item;

    TrackInfoLoadedListener( Audio448988 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.fetchTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // When no details arrive, artist, album and year become empty strings rather than null.
        if( trackInfo != null )
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
