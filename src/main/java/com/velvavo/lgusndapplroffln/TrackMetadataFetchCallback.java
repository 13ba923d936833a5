package com.velvavo.lgusndapplroffln;

/**
 * Callback receiving the result of fetching information about a track.
 */
final class TrackMetadataFetchCallback implements MetadataFetchTask.ResultListener {
	final Audio269646 activity;
	final AudioItem item;

	TrackMetadataFetchCallback(Audio269646 lslike, AudioItem v) {
		activity = lslike;
		item = v;
	}

	@Override
	public final void onResult(AudioResult lslike) {
		activity.showTrackInfo(item, lslike);
	}

	@Override
	public final void onError(String s, int error) {
		// Only error codes -1 and -3 record the returned text on the activity; other codes are
		// ignored.
		switch (error) {
		case -3:
		case -1:
			activity.lastBad7Html = s;
			break;
		default:
			break;
		}
	}
}
