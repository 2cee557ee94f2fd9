/*
 * Receives the result of a track info load for the activity: on success the stored item and result
 * go to showTrackInfo, and on error nothing is shown.
 */
package com.mivorio.dev742675.app874712;

final class TrackInfoDownloadCallback implements AudioLoader.AudioLoadListener
{
    final Audio448988 audio;
    final AudioItem item;

    TrackInfoDownloadCallback(Audio448988 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded( TrackInfo2 result)
    {
        this.audio.showTrackInfo(this.item, result);
    }

    /**
     * Any other error reason is dropped silently, so lastBadHtml keeps whatever value it held
     * before.
     */
    @Override
    public final void onError( String htmlData, int reason)
    {
        // the received data is only kept for reasons -3 and -1
        if( reason == AudioLoader.ERROR_BAD_STATUS || reason == AudioLoader.ERROR_NO_STATUS_PAGE )
            this.audio.lastBadHtml = htmlData;
    }
}
