/*
 * Sends an AudioLoader result for one item to the Audio448574 activity: a loaded TrackInfo2 goes
 * to showTrackInfo with the item.
 */
package com.mivorio.dev742675.app874712;

final class Audio448574StreamInfoListener
	implements AudioLoader.AudioLoadListener
{

	Audio448574StreamInfoListener(Audio448574 audio, AudioItem item)
	{
		activity = audio;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackinfo2)
	{
		activity.showTrackInfo(val$item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only these two codes keep the string in lastBadHtml; others are dropped.
		if(i == AudioLoader.ERROR_BAD_STATUS || i == AudioLoader.ERROR_NO_STATUS_PAGE)
			activity.lastBadHtml = s;
	}
	final Audio448574 activity;
	final AudioItem val$item;

}
