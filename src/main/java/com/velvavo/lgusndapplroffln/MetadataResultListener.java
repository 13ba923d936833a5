package com.velvavo.lgusndapplroffln;

/**
 * Forwards metadata lookup results to the activity for one item.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
	final Audio269474 audio;
	final AudioItem item;
	MetadataResultListener(Audio269474 audio, AudioItem item) { 
		this.audio = audio; this.item = item;
	}		
	@Override
	public final void onResult(AudioResult metadata) {
		audio.showTrackInfo(item, metadata);			
	}
	@Override
	public final void onError(String s, int resultCode) {
		// Keep the raw response for these failure codes.
		switch (resultCode) {
			case -3:
			case -1:  
				audio.lastBadHtml = s;
				break;
		}
	}
}
