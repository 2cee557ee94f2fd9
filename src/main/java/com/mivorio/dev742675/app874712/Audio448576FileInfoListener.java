package com.mivorio.dev742675.app874712;

/**
 * <p>The receiver for track info load events. It fills in the track info and shows the track info dialog.</p>
 */
final class Audio448576FileInfoListener implements TrackInfoListener {
    final Audio448558         owner;
    final AudioItem           item;
    
    // Constructor we need to initialize our final member variables
    Audio448576FileInfoListener(Audio448558 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed whether or not info arrived.
        owner.removeDialog(3);

        // The fetch is over: no task or pending item is kept
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog. Artist, album and year become empty strings, so
        // nothing from a previous track remains.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
