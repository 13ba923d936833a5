package com.velvavo.lgusndapplroffln;

/**
 * Result listener for a metadata fetch about one item; results go to the owning activity.
 */
final class Audio269647$16 implements MetadataFetchTask.ResultListener {
	final Audio269647 owner;

	final AudioItem item;

	Audio269647$16(Audio269647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Only codes -3 and -1 keep the error text in lastBadHtml; other errors are ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_HTTP:
		case MetadataFetchTask.ERROR_BAD_HTML:
			owner.lastBadHtml = error;
			break;
		default:
			break;
		}
	}
}
