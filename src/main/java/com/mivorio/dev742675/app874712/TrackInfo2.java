package com.mivorio.dev742675.app874712;

/**
 * The status of a live stream, as its SHOUTcast v1 server reports it on /7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is on the air, 0 when not. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one record meaning "no data"; callers compare with it by reference. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title of the song on the air; "" when none. */
    String getSongTitle() {
        return songTitle;
    }
}
