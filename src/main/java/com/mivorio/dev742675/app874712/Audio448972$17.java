package com.mivorio.dev742675.app874712;

/** TrackInfoListener that fills in the track info fields and shows the track info dialog */
final class Audio448972$17
	implements TrackInfoListener
{
	final Audio448972 outer;
    final AudioItem item;
    Audio448972$17(final Audio448972 activity, final AudioItem audioItem)
    {
		this.outer = activity;
    	this.item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		// Dialog 3 is removed before the info fields are filled.
		outer.removeDialog(3);
		Audio448972.access$5300(outer);
    	outer.infoTitle = item.title;
        // A null track info leaves artist, album and year as empty strings.
        if (trackinfo != null)
        {
	        outer.infoArtist = trackinfo.artist;
	        outer.infoAlbum = trackinfo.album;
	        outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
		Audio448972.access$5100(outer);
        outer.showingTrackInfo = true;
		Audio448972.access$5500(outer);
        // All info fields are set before dialog 2 is shown.
        outer.showDialog(2);
    }
}
