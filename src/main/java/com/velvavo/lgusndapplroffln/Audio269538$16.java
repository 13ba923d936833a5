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
			case -1:
			case -3:
				activity.lastBadHtml = message;
				break;
			case -2:
			default:
				break;
		}
	}
}
