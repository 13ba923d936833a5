/*
 * Forwards the result of a metadata fetch for one audio item to the activity that owns it, and
 * stores the message of HTML or HTTP errors on that activity in lastBadHtml.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269538$16 implements MetadataFetchTask.ResultListener {
	final AudioItem item;
	final Audio269538 activity;

	Audio269538$16(Audio269538 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		activity.handleAudioResult(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_HTTP:
				activity.lastBadHtml = message;
				break;
			case MetadataFetchTask.ERROR_NO_ANSWER:
			// No-answer and unrecognised error codes are ignored, so lastBadHtml keeps its earlier
			// value.
			default:
				break;
		}
	}
}
