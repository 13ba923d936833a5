/*
 * Shows the track info dialog for an item with only its title and description, blanking artist,
 * album, year and shoutcast; this is the same state Audio269477$17 produces when its track info is
 * null.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269477$18 implements Runnable {

	final Audio269477 activity;
	final AudioItem item;

	Audio269477$18(Audio269477 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2); // ID_TRACK_INFO_DIALOG
	}

}
