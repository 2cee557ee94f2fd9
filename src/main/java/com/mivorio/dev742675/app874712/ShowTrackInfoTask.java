/*
 * A Runnable that shows the track info dialog from the item's own title and description. It
 * removes dialog 3, clears the pending request fields, blanks artist, album, year and shoutcast,
 * and resets the scroll. It opens dialog 2 only after every field is set.
 */
package com.mivorio.dev742675.app874712;

final class ShowTrackInfoTask
        implements Runnable
{
    final Audio448558 activity;
    final AudioItem val$a;

    ShowTrackInfoTask(Audio448558 audio, AudioItem item)
    {
        activity = audio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = val$a.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$a.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
