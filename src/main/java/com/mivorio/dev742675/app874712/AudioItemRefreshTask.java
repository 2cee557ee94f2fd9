package com.mivorio.dev742675.app874712;

final class AudioItemRefreshTask implements Runnable {

    final Audio448975 audio;
    final AudioItem item;

    AudioItemRefreshTask(Audio448975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio448975.access$5300(audio);
        Audio448975.access$5500(audio);
        audio.trackName = item.name;
        audio.infoTitle = "";
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoExtra = "";
        audio.trackUrl = item.url;
        Audio448975.access$5100(audio);
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
