package com.mivorio.dev742675.app874712;

/**
 * <p>The runnable that shows the track info dialog with only the item's own title and description.</p>
 */
final class Audio448576ItemInfoRunnable implements Runnable {
    final Audio448558         owner;
    final AudioItem           item;
    
    // Constructor we need to initialize our final member variables
    Audio448576ItemInfoRunnable(Audio448558 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        // The fetch is over: no task or pending item is kept
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        
        // Update the track info; update the layout with the empty values
        owner.trackInfoTitle = item.title;
        // Only the title and description come from the item; every other field is blanked.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
