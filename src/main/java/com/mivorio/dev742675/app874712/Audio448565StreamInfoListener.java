/*
 * An AudioLoadListener tied to one AudioItem on Audio448558; onLoaded passes that item with the
 * received TrackInfo2 to showTrackInfo.
 */
package com.mivorio.dev742675.app874712;

final class Audio448565StreamInfoListener implements AudioLoader.AudioLoadListener {
    final Audio448558 activity;
    final AudioItem item;

    Audio448565StreamInfoListener(Audio448558 audioactivity, AudioItem audioitem) {
        activity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String message, int code) {
        // ERROR_BAD_STATUS and ERROR_NO_STATUS_PAGE store the message in lastBadHtml; other codes
        // match no case and change nothing.
        switch (code) {
            case AudioLoader.ERROR_BAD_STATUS:
            case AudioLoader.ERROR_NO_STATUS_PAGE:
                activity.lastBadHtml = message;
                break;
        }
    }
}
