package com.mivorio.dev742675.app874712;

final class Audio448565$17 implements TrackInfoListener {
    final Audio448565 activity;
    final AudioItem item;

    Audio448565$17(Audio448565 audioactivity, AudioItem audioitem) {
        activity = audioactivity;
        item = audioitem;
    }

    /**
     * The title and url always come from the item. A null trackinfo blanks artist, album and
     * genre, and the comment is always blank. refreshInfoDialog is set before showDialog(2) so the
     * shown dialog takes the new fields.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio448565.access$5300(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audio448565.access$5100(activity);
        activity.refreshInfoDialog = true;
        Audio448565.access$5500(activity);
        activity.showDialog(2);
    }
}
