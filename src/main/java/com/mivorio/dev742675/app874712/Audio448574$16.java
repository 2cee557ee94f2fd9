package com.mivorio.dev742675.app874712;

final class Audio448574$16
	implements AudioLoader.AudioLoadListener
{

	Audio448574$16(Audio448574 audio, AudioItem item)
	{
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2)
	{
		this$0.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only failure codes -3 and -1 keep the returned text in lastBadHtml; other codes leave it
		// unchanged.
		if(i == AudioLoader.ERROR_BAD_STATUS || i == AudioLoader.ERROR_NO_STATUS_PAGE)
			this$0.lastBadHtml = s;
	}
	final Audio448574 this$0;
	final AudioItem val$item;

}
