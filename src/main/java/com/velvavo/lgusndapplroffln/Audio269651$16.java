/*
 * Passes a metadata fetch outcome to the activity: a result opens the track-info dialog for the
 * item, an HTTP or bad-HTML error keeps the returned html in lastBadHtml, and other error codes
 * are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269651$16 implements MetadataFetchTask.ResultListener {

	Audio269651$16(Audio269651 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP: 
		case MetadataFetchTask.ERROR_BAD_HTML: 
			activity.lastBadHtml = html;
			break;
		}
	}

	final Audio269651 activity;
	final AudioItem item;
}
