/*
 * Shows track info for one item without fetched metadata. It removes dialog 3 and stops the
 * refresh progress. It then fills the title and description from the item, empties every other
 * field, refreshes, and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269534$18 implements Runnable {
	final Audio269534 activity;
	final AudioItem item;

	Audio269534$18(Audio269534 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopRefreshProgress();
		this.activity.refreshItem();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
