/*
 * Fills the Audio448558 activity's track info fields for one item after its tags are read, then
 * opens dialog 2. It first dismisses dialog 3 and clears trackInfoTask and pendingTrackInfoItem.
 */
package com.mivorio.dev742675.app874712;

/** TrackInfoListener that fills in the track info fields and shows the track info dialog */
final class Audio448972FileInfoListener
	implements TrackInfoListener
{
	final Audio448558 outer;
    final AudioItem item;
    Audio448972FileInfoListener(final Audio448558 activity, final AudioItem audioItem)
    {
		this.outer = activity;
    	this.item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
    	outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackinfo != null)
        {
	        outer.trackInfoArtist = trackinfo.artist;
	        outer.trackInfoAlbum = trackinfo.album;
	        outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // The description field takes the item's uri, not its description.
        outer.trackInfoDescription = item.uri;
		// The scroll offset goes back to 0 and the flag is set before showDialog(2), so the fields
		// are complete when that call runs.
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
