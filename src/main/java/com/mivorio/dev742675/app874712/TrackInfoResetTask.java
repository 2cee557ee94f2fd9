/*
 * Runnable that makes the same field updates as TrackInfoLoadedListener when no details arrive.
 * Title and description come from the item, the other track info fields are blanked, scroll resets
 * to 0, and dialog 2 opens.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoResetTask implements Runnable
{
    final Audio448988 audio;
    final AudioItem item;

    TrackInfoResetTask( Audio448988 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.fetchTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
