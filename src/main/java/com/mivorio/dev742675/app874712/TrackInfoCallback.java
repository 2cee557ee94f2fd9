package com.mivorio.dev742675.app874712;

final class TrackInfoCallback
        implements TrackInfoListener
{
    final Audio448558 this$0;
    final AudioItem val$a;

    TrackInfoCallback(Audio448558 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // are not shown. Title and description always come from the item.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
