/*
 * Passes an AudioLoader's result for one AudioItem to the Audio448986 screen: loaded track info is
 * shown for that item, and the error text for the two status codes named in the switch is kept on
 * the screen.
 */
package com.mivorio.dev742675.app874712;

final class AudioTrackInfoListener
  implements AudioLoader.AudioLoadListener
{
	final AudioItem item;

  AudioTrackInfoListener(Audio448986 audio448986, AudioItem item) {
    activity = audio448986;
	this.item = item;
  }

  public final void onLoaded(TrackInfo2 t) {
    activity.showTrackInfo(this.item, t);
  }

  /**
   * Only codes -3 and -1 record the text in lastBadHtml; other codes are ignored.
   */
  public final void onError(String str, int code)
  {
    switch (code) {
    case AudioLoader.ERROR_BAD_STATUS:
    case AudioLoader.ERROR_NO_STATUS_PAGE:
      activity.lastBadHtml = str;
    }
  }

  private final Audio448986 activity;
}
