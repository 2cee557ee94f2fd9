package com.mivorio.dev742675.app874712;

final class Audio448565$16 implements Downloader.DownloadCallback {
    final Audio448565 activity;
    final AudioItem item;

    Audio448565$16(Audio448565 audioactivity, AudioItem audioitem) {
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastinfo) {
        Audio448565.access$3300(activity, item, shoutcastinfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.streamError = message;
                break;
        }
    }
}
