/*
 * Shows the track-info dialog for one audio item with only its title and description; artist,
 * album, year and shoutcast stay empty.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269539$18 implements Runnable {
	final Audio269539 activity;
	final AudioItem item;

	Audio269539$18(Audio269539 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Clears dialog 3 and the pending task and item first.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
