/*
 * Handles track info that has arrived for one audio item: it closes dialog 3, stops the fetch,
 * fills the activity's track-info fields from the item and the result, and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269538$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio269538 activity;

	Audio269538$17(Audio269538 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoFetch();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
