package com.mivorio.dev742675.app874712;

final class AudioLoadCallback
        implements AudioLoader.AudioLoadListener
{
    final Audio448558 this$0;
    final AudioItem val$a;

    AudioLoadCallback(Audio448558 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        this$0.showTrackInfo(val$a, trackInfo);
    }

    /**
     * Only codes -3 and -1 keep the HTML in lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String htmlSource, int trackID)
    {
        switch (trackID)
        {
            default:
                return;
            case AudioLoader.ERROR_BAD_STATUS:
            case AudioLoader.ERROR_NO_STATUS_PAGE:
                this$0.lastBadHtml = htmlSource;
                return;
        }
    }
}
