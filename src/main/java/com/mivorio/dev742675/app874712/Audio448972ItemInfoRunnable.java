package com.mivorio.dev742675.app874712;

/** Runnable that shows the track info dialog with only the item's title and URL */
final class Audio448972ItemInfoRunnable
	implements Runnable
{
	final Audio448558 outer;
    final AudioItem item;
    Audio448972ItemInfoRunnable(final Audio448558 activity, final AudioItem audioItem)
    {
		this.outer = activity;
    	this.item = audioItem;
    }


    @Override
    public final void run()
    {
		// This shows the same dialog as the track info listener, but artist, album, year and
		// shoutcast are always blank.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
    	outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.uri;
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Dialog 2 is shown only after every info field is set.
        outer.showDialog(2);
    }
}
