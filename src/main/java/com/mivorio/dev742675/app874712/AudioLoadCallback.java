/*
 * Receives the result of an AudioLoader request for one item. Track info goes, with that item, to
 * the activity's showTrackInfo. Only the two status-page error codes have an effect: their HTML is
 * kept in lastBadHtml.
 */
package com.mivorio.dev742675.app874712;

final class AudioLoadCallback
        implements AudioLoader.AudioLoadListener
{
    final Audio448558 activity;
    final AudioItem val$a;

    AudioLoadCallback(Audio448558 audio, AudioItem item)
    {
        activity = audio;
        val$a = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        activity.showTrackInfo(val$a, trackInfo);
    }

    @Override
    public final void onError(String htmlSource, int trackID)
    {
        switch (trackID)
        {
            default:
                return;
            case AudioLoader.ERROR_BAD_STATUS:
            case AudioLoader.ERROR_NO_STATUS_PAGE:
                activity.lastBadHtml = htmlSource;
                return;
        }
    }
}
