/*
 * Passes fetched metadata for one track to the activity's showTrackInfo; on an HTTP or bad-HTML
 * error it keeps the error text in lastBadHtml, and other error codes are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269664$16 implements MetadataFetchTask.ResultListener {
	final AudioItem track;
	final Audio269664 outer;

	Audio269664$16(Audio269664 activity, AudioItem item) {
		outer = activity;
		track = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String error_string, int response_code) {
		switch (response_code) {
			case MetadataFetchTask.ERROR_HTTP:
				outer.lastBadHtml = error_string;
				break;
			case MetadataFetchTask.ERROR_BAD_HTML:
				outer.lastBadHtml = error_string;
				break;
			default:
				break;
		}
	}
}
