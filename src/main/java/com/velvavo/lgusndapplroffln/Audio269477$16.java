/*
 * Forwards a metadata fetch result for one track to the activity; on HTTP or bad-HTML errors it
 * stores the returned HTML in the activity, and other error codes are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269477$16 implements MetadataFetchTask.ResultListener {

	final Audio269477 activity;
	final AudioItem item;

	Audio269477$16(Audio269477 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(AudioResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			activity.lastTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}

}
