/*
 * Passes Downloader callbacks to an Audio448569 activity: received info opens its track info
 * dialog, and errors of type -1 or -3 record the URL.
 */
package com.mivorio.dev742675.app874712;

final class AudioLoadCallback implements Downloader.DownloadCallback {
	final Audio448569 activity;
	final AudioItem item;
	AudioLoadCallback(Audio448569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onInfoReceived(TrackInfo2 info) {
		activity.showTrackInfoDialog(item, info);
	}
	@Override
	public final void onError(String url, int type) {
		if (type == -3 || type == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
