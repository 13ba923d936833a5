/*
 * Handles track info for one item: dismisses the dialog with id 3, clears the pending task and
 * item, copies the title, description and any artist, album and year into the activity's fields,
 * then shows the dialog with id 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269477$17 implements TrackInfoListener {

	final Audio269477 activity;
	final AudioItem item;

	Audio269477$17(Audio269477 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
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
		activity.pendingTrackItem = null;
		activity.showDialog(2); // ID_TRACK_INFO_DIALOG
	}

}
