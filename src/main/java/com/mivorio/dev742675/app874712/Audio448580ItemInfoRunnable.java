/*
 * Runnable bound to one activity and one item: it clears the activity's pending task and item,
 * fills the track info fields from the item alone and then shows dialog 2.
 */
package com.mivorio.dev742675.app874712;

final class Audio448580ItemInfoRunnable implements Runnable {
    private final Audio448986 audio;
    private final AudioItem audioItem;
    Audio448580ItemInfoRunnable(Audio448986 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same display as Audio448580FileInfoListener without track info.
        audio.removeDialog(3);

        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle= audioItem.title;
        audio.trackInfoArtist= "";
        audio.trackInfoAlbum= "";
        audio.trackInfoYear= "";
        audio.trackInfoShoutcast= "";
        audio.trackInfoDescription= audioItem.description;

        // The scroll offset goes back to 0 for each item shown, so no earlier offset carries over.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo= true;

        audio.showDialog(2);
    }
}
