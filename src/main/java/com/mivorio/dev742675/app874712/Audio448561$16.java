package com.mivorio.dev742675.app874712;

final class Audio448561$16 implements AudioLoader.AudioLoadListener {
    final /* synthetic */ Audio448986 this$0;
    final /* synthetic */ AudioItem item;

    Audio448561$16(Audio448986 this$0, AudioItem ai) {
        this.this$0 = this$0;
        this.item = ai;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this$0.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String reason, int code) {
        // Only codes -3 and -1 keep the reason in lastBadHtml. Every other error code is ignored.
        if (code == AudioLoader.ERROR_BAD_STATUS || code == AudioLoader.ERROR_NO_STATUS_PAGE) {
            this.this$0.lastBadHtml = reason;
        }
    }
}
