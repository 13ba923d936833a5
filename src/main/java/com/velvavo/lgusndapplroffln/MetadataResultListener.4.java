package com.velvavo.lgusndapplroffln;

final class MetadataResultListener implements
		MetadataFetchTask.ResultListener {

	final Audio269512 activity;

	final AudioItem item;

	MetadataResultListener(final Audio269512 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// keep the raw response for these failure codes
		switch (statusCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
};
