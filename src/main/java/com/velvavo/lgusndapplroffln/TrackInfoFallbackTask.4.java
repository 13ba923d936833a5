package com.velvavo.lgusndapplroffln;

final class TrackInfoFallbackTask implements Runnable {
	final Audio269646 activity;
	final AudioItem item;

	TrackInfoFallbackTask(Audio269646 lslike, AudioItem v) {
		activity = lslike;
		item = v;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio269646.hideRefreshProgress(activity);
		Audio269646.refreshTrackInfoView(activity);
		activity.trackInfoTitle = item.c;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.d;
		Audio269646.applyTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
