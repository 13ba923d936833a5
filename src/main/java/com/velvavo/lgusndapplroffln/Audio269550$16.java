/*
 * Receives one item's metadata fetch result: a success is handed with that item to the activity's
 * showTrackInfo, HTTP or bad-HTML errors store their message in lastBadHtml, and other error codes
 * are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269550$16 implements MetadataFetchTask.ResultListener {

	
	final Audio269550 activity;
	final AudioItem item;
	
	Audio269550$16(Audio269550 activity, AudioItem audioItem) {
		this.activity = activity;
		
		item = audioItem;
	}
	
	@Override
	public final void onResult(AudioResult info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String msg, int code) {
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			activity.lastBadHtml = msg;
			return;
		default:
			return;
		}
	}
	
}
