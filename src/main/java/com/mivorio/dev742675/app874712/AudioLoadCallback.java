package com.mivorio.dev742675.app874712;

final class AudioLoadCallback
        implements TrackInfoFetcher.AudioLoadListener
{
    final Audio448558 this$0;
    final AudioItem val$a;

    AudioLoadCallback(Audio448558 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
    {
        Audio448558.access$3300(this$0, val$a, trackInfo);
    }

    /**
     * Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onLoadError(String htmlSource, int trackID)
    {
        switch (trackID)
        {
            default:
                return;
            case -3:
            case -1:
                this$0.lastBadHtml = htmlSource;
                return;
        }
    }
}
