/*
 * Fills the activity's track-info fields from one audio item and its fetched result, then shows
 * dialog 2 after removing dialog 3 and clearing the pending task and item.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269539$17 implements TrackInfoListener {
	final Audio269539 activity;
	final AudioItem item;

	Audio269539$17(Audio269539 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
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
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
