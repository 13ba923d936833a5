package com.velvavo.lgusndapplroffln;

/**
 * Passes fetched results on to the owner and keeps the raw error text for some error types.
 */
final class TrackLookupListener implements AudioResultFetcher.ResultListener {
	final Audio269660 owner;
	final AudioItem item;

	TrackLookupListener(Audio269660 audio269660, AudioItem audioItem) {
		owner = audio269660;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		Audio269660.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String errorInfo, int blockTypeID) {
		switch (blockTypeID) {
			// Only block types -3 and -1 keep the error text; other errors are dropped.
			case -3:
			case -1: {
				owner.lastBadHtml = errorInfo;
				break;
			}
		}
	}
}
