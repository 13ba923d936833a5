/*
 * Fallback task for one audio item that closes dialog 3, stops the fetch and shows dialog 2, using
 * only the item's title and description.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269538$18 implements Runnable {
	final AudioItem item;
	final Audio269538 activity;

	Audio269538$18(Audio269538 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoFetch();
		activity.refreshControls();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
