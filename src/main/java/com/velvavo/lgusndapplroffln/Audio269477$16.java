package com.velvavo.lgusndapplroffln;

final class Audio269477$16 implements MetadataFetchTask.ResultListener {

	final Audio269477 audio;
	final AudioItem item;

	Audio269477$16(Audio269477 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int status) {
		switch (status) {
		// Only statuses -3 and -1 keep the text; every other status ignores it.
		case -3:
		case -1:
			// The text is kept as is, to be shown later as the track info.
			audio.lastTrackInfoHtml = result;
			break;
		default:
			break;
		}
	}

}
