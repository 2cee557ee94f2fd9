/*
 * Shows dialog 2 for one item without tag data: title and description come from the item, and
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev742675.app874712;

final class Audio448574ItemInfoRunnable
	implements Runnable
{

	Audio448574ItemInfoRunnable(Audio448574 audio, AudioItem item)
	{
		activity = audio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// The progress dialog goes and the fetch is no longer recorded as running.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		// The scroll offset is reset to 0 and the flag is set before showDialog(2), so every field
		// is in place when that call runs.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio448574 activity;
	final AudioItem val$item;

}
