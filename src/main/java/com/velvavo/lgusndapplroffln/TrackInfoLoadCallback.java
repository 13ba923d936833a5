package com.velvavo.lgusndapplroffln;

final class TrackInfoLoadCallback implements TrackInfoListener {
	final Audio269646 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio269646 lslike, AudioItem v) {
		activity = lslike;
		item = v;
	}

	@Override
	public final void onTrackInfo(AudioResult bt1) {
		// The dialog with id 3 is removed before info dialog 2 is shown.
		activity.removeDialog(3);
		Audio269646.hideRefreshProgress(activity);
		activity.trackInfoTitle = item.c;
		// With no track info, artist, album and year are blank while the title and description
		// come from the item.
		if (bt1 != null)  {
			activity.trackInfoArtist = bt1.c;
			activity.trackInfoAlbum = bt1.d;
			activity.trackInfoYear = bt1.e;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.d;
		Audio269646.applyTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio269646.refreshTrackInfoView(activity);
		activity.showDialog(2);
	}

}
