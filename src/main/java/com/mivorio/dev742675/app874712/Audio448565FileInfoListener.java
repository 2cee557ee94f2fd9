package com.mivorio.dev742675.app874712;

final class Audio448565FileInfoListener implements TrackInfoListener {
    final Audio448558 activity;
    final AudioItem item;

    Audio448565FileInfoListener(Audio448558 audioactivity, AudioItem audioitem) {
        activity = audioactivity;
        item = audioitem;
    }

    /**
     * The title and description always come from the item. A null trackinfo blanks artist, album
     * and year, and the shoutcast text is always blank. showingTrackInfo is set before
     * showDialog(2) so the shown dialog takes the new fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
