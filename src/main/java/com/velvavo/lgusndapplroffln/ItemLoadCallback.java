package com.velvavo.lgusndapplroffln;

/**
 * Processes the TrackMetadata
 *
 */
final class ItemLoadCallback
		implements MetadataFetchTask.ResultListener {

	/**
	 * Callback that passes the loaded AudioResult for one AudioItem to outer.
	 */
	final Audio269656 outer;
	final AudioItem item;

	ItemLoadCallback(Audio269656 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.displayTrackInfo(item, result);
	}

	// On the error codes -3 and -1, remember the URL that failed.
	@Override
	public final void onError(String url, int error) {
		// Other error codes are ignored, and nothing is shown to the user for any error.
		switch (error) {
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
