package com.velvavo.lgusndapplroffln;

final class TrackInfoCallback implements MetadataFetchTask.ResultListener {
	private final Audio269546 owner;
	private final AudioItem item;
	
	TrackInfoCallback(Audio269546 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int type) {
		// Only these error types keep the failing URL
		switch(type) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}	
}
