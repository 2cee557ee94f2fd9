package com.mivorio.dev742675.app874712;

final class Audio448574$17
	implements TrackInfoListener
{

	Audio448574$17(Audio448574 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// With no track info, artist, album and year are cleared so earlier values do not show.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The dialog opens scrolled to the top.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio448574 this$0;
	final AudioItem val$item;

}
