package com.mivorio.dev742675.app874712;

final class Audio448574$18
	implements Runnable
{

	Audio448574$18(Audio448574 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// The progress dialog goes and the fetch is no longer recorded as running.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		// No metadata is available here, so only title and description are filled.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio448574 this$0;
	final AudioItem val$item;

}
