package com.velvavo.lgusndapplroffln;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {

	final Audio269655 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio269655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		//Show track info with the obtained data
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
			// Only reasons -3 and -1 keep the returned HTML; all others are ignored.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
