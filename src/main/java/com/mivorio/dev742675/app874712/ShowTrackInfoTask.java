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
        Audio448558.access$5300(this$0);
        Audio448558.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio448558.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
