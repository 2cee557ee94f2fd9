package com.mivorio.dev742675.app874712;

final class Audio448986$16
  implements TrackInfoLoader.AudioLoadListener
{
	final AudioItem item;

  Audio448986$16(Audio448986 audio448986, AudioItem item) {
    this$0 = audio448986;
	this.item = item;
  }

  public final void onLoaded(TrackInfo2 t) {
    Audio448986.access$3300(this$0, this.item, t);
  }

  /**
   * Only codes -3 and -1 record the text in lastBadHtml; other codes are ignored.
   */
  public final void onError(String str, int code)
  {
    switch (code) {
    case -3:
    case -1:
      this$0.lastBadHtml = str;
    }
  }

  private final Audio448986 this$0;
}
