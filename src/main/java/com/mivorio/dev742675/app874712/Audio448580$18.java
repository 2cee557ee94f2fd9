package com.mivorio.dev742675.app874712;

final class Audio448580$18 implements Runnable {
    private final Audio448580 audio;
    private final AudioItem audioItem;
    Audio448580$18(Audio448580 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same display as Audio448580$17 without track info, but access$5500 runs before any field
        // is set.
        audio.removeDialog(3);

        Audio448580.access$5300(audio);
        Audio448580.access$5500(audio);
        audio.nowPlayingTitle= audioItem.title;
        audio.nowPlayingArtist= "";
        audio.nowPlayingAlbum= "";
        audio.nowPlayingGenre= "";
        audio.nowPlayingComment= "";
        audio.nowPlayingDescription= audioItem.description;

        Audio448580.access$5100(audio);

        audio.nowPlayingShown= true;

        audio.showDialog(2);
    }
}
