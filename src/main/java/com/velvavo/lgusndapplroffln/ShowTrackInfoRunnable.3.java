package com.velvavo.lgusndapplroffln;

/**
 * Shows track info using only the item's title and description. Every other field is blanked after
 * resetTrackInfo.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio269512 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio269512 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// The menu is updated before showingTrackInfo is set, unlike TrackInfoLoadListener, which
		// updates it afterwards.
		activity.updateTrackInfoMenu();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
