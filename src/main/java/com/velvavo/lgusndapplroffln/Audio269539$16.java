/*
 * Passes one audio item's metadata fetch outcome to the activity: a result shows that item's track
 * info, while HTTP or bad-HTML errors keep the returned HTML.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269539$16 implements MetadataFetchTask.ResultListener {
	final Audio269539 activity;
	final AudioItem item;

	Audio269539$16(Audio269539 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Any other error code is ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			activity.lastBadHtml = html;
		}
	}
}
