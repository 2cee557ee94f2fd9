package com.mivorio.dev742675.app874712;

/** Runnable that shows the track info dialog with only the item's title and URL */
final class Audio448972$18
	implements Runnable
{
	final Audio448972 outer;
    final AudioItem item;
    Audio448972$18(final Audio448972 activity, final AudioItem audioItem)
    {
		this.outer = activity;
    	this.item = audioItem;
    }


    @Override
    public final void run()
    {
		// This shows the same dialog as the track info listener, but artist, album, year and
		// comment are always blank.
		outer.removeDialog(3);
		Audio448972.access$5300(outer);
		Audio448972.access$5500(outer);
    	outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
		Audio448972.access$5100(outer);
        outer.showingTrackInfo = true;
        // Dialog 2 is shown only after every info field is set.
        outer.showDialog(2);
    }
}
