package com.velvavo.lgusndapplroffln;

/**
 * Receives the result of a MetadataFetchTask for one AudioItem and hands it to the activity that
 * owns it.
 */
final class AudioLoadCallback implements MetadataFetchTask.ResultListener 
{
	final Audio269569 outer;
	final AudioItem item;

	AudioLoadCallback(Audio269569 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String html, int error) {
		switch (error) {
		// For error codes -3 and -1 the returned HTML is kept on the activity; all other codes are
		// ignored.
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
