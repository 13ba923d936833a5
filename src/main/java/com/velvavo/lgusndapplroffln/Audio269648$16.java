package com.velvavo.lgusndapplroffln;

/**
 * The MetadataFetchTask callback that shows the retrieved track info
 * for an item
 */
final class Audio269648$16 implements MetadataFetchTask.ResultListener {
	// Outer Activity
	final Audio269648 activity;
	
	// Current item
	final AudioItem item;
	
	/**
	 * Audio269648$16()
	 * @param activity the outer activity
	 * @param item the current item
	 */
	Audio269648$16(Audio269648 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		activity.showTrackInfo(this.item, result);			
	}           	
	
	@Override
	public final void onError(String html, int error) {
		// Only the error codes -3 and -1 keep the HTML; every other error is dropped without
		// notice.
		switch (error) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			// Keep the text for these error codes
			activity.lastBadHtml = html;
			break;
		}
	}
	
}
