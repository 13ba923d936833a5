/*
 * Forwards a metadata fetch's outcome for one audio item to the activity: a result is shown as
 * track info, and for the two listed error codes the message is stored in lastBadHtml.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269470$16
	implements MetadataFetchTask.ResultListener {

	final com.velvavo.lgusndapplroffln.Audio269470 activity;
	final com.velvavo.lgusndapplroffln.AudioItem   audioItem;
	
	Audio269470$16(
		com.velvavo.lgusndapplroffln.Audio269470 activity,
		com.velvavo.lgusndapplroffln.AudioItem   item) {
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(AudioResult metadata) {
		this.activity.showTrackInfo(this.audioItem, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only the code values -1 and -3 record the bad HTML; all other values are
		// ignored.
		switch (code) {
		case MetadataFetchTask.ERROR_BAD_HTML:
		case MetadataFetchTask.ERROR_HTTP:
			this.activity.lastBadHtml = message;
		}
	}

}
