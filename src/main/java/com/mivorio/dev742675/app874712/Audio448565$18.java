package com.mivorio.dev742675.app874712;

final class Audio448565$18 implements Runnable {
    final Audio448565 activity;
    final AudioItem item;

    Audio448565$18(Audio448565 audioactivity, AudioItem audioitem) {
        activity = audioactivity;
        item = audioitem;
    }

    /**
     * Same sequence as the track info callback, with no track info: every metadata field except
     * title and url is left empty before dialog 2 is shown.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio448565.access$5300(activity);
        Audio448565.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio448565.access$5100(activity);
        activity.refreshInfoDialog = true;
        activity.showDialog(2);
    }
}
