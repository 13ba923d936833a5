/*
 * Shows track-info dialog 2 for the item with only its title and description, after blanking
 * artist, album, year and shoutcast and closing the progress dialog.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269651$18 implements Runnable {

	Audio269651$18(Audio269651 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio269651.GET_TRACK_INFO);
		activity.hideRefreshing();
		activity.refreshPlaylistView();
		// The item's fields are written over the previous track's values, and the scroll position
		// is reset to 0.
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

	final Audio269651 activity;
	final AudioItem item;
}
