package com.mivorio.dev742675.app874712;

/** AudioLoadListener that passes stream info and URL results on to the activity */
final class Audio448972StreamInfoListener
	implements AudioLoader.AudioLoadListener
{
	final Audio448558 outer;
    final AudioItem item;
    Audio448972StreamInfoListener(final Audio448558 activity, final AudioItem audioItem)
    {
		this.outer = activity;
    	this.item = audioItem;
    }


	/* Pass the stream info on to the activity */
    @Override
    public final void onLoaded(TrackInfo2 shoutcastInfo)
    {
    	// The stream info is passed on together with the item it belongs to.
    	outer.showTrackInfo(item, shoutcastInfo);
    }


    /* Keep the URL for result codes -3 and -1 */
    @Override
    public final void onError(String url, int result)
    {
    	// Any other result code leaves lastBadHtml unchanged.
    	if (result == AudioLoader.ERROR_BAD_STATUS || result == AudioLoader.ERROR_NO_STATUS_PAGE)
    		outer.lastBadHtml = url;
    }
}
