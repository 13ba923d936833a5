package com.velvavo.lgusndapplroffln;

final class TrackLoadCallback implements AudioResultFetcher.ResultListener {
	final Audio269540 activity;
	
	final AudioItem item;

	TrackLoadCallback(Audio269540 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		activity.onAudioResult(item, result);
	}

	@Override
	public final void onStatus(String text, int code) {
		// Only the codes -3 and -1 keep the received text.
		switch (code) {
		case -3:
		case -1:

			activity.lastBadHtml = text;
		default:
		}
	}
}
