package com.mivorio.dev742675.app874712;

final class Audio448565ItemInfoRunnable implements Runnable {
    final Audio448558 activity;
    final AudioItem item;

    Audio448565ItemInfoRunnable(Audio448558 audioactivity, AudioItem audioitem) {
        activity = audioactivity;
        item = audioitem;
    }

    /**
     * Same sequence as the track info callback, with no track info: every metadata field except
     * title and description is left empty before dialog 2 is shown.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
