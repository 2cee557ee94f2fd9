/*
 * For one item, applies the read tag data to the Audio448574 activity's track info fields and
 * opens dialog 2, after dismissing dialog 3 and clearing trackInfoTask and pendingItem.
 */
package com.mivorio.dev742675.app874712;

final class Audio448574FileInfoListener
	implements TrackInfoListener
{

	Audio448574FileInfoListener(Audio448574 audio, AudioItem item)
	{
		activity = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = val$item.title;
		// With no result, artist, album and year become empty strings; shoutcast is blanked in
		// either case.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// Title and description come from the item, never from the tags.
		activity.trackInfoDescription = val$item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio448574 activity;
	final AudioItem val$item;

}
