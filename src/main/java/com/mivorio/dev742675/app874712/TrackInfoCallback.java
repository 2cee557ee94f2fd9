/*
 * A listener that turns a TrackInfo result into the activity's track info dialog. It removes
 * dialog 3, clears the pending request, fills the fields from the item and the result, and then
 * opens dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoCallback
        implements TrackInfoListener
{
    final Audio448558 activity;
    final AudioItem val$a;

    TrackInfoCallback(Audio448558 audio, AudioItem item)
    {
        activity = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = val$a.title;
        // A null result still opens the dialog, with empty strings instead of nulls for artist,
        // album and year.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$a.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
