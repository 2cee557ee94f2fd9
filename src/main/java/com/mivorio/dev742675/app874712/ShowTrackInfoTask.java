package com.mivorio.dev742675.app874712;

final class ShowTrackInfoTask
        implements Runnable
{
    final Audio448558 this$0;
    final AudioItem val$a;

    ShowTrackInfoTask(Audio448558 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
