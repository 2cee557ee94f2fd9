package com.mivorio.dev742675.app874712;

/** DownloadCallback that passes stream info and URL results on to the activity */
final class Audio448972$16
	implements Downloader.DownloadCallback
{
	final Audio448972 outer;
    final AudioItem item;
    Audio448972$16(final Audio448972 activity, final AudioItem audioItem)
    {
		this.outer = activity;
    	this.item = audioItem;
    }


	/* Pass the stream info on to the activity */
    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastInfo)
    {
    	// The stream info is passed on together with the item it belongs to.
    	Audio448972.access$3300(outer, item, shoutcastInfo);
    }


    /* Keep the URL for result codes -3 and -1 */
    @Override
    public final void onUrlResult(String url, int result)
    {
    	// Any other result code leaves streamUrl unchanged.
    	if (result == -3 || result == -1)
    		outer.streamUrl = url;
    }
}
