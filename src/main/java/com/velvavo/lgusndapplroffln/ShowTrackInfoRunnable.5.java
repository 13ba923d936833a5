package com.velvavo.lgusndapplroffln;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio269655 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio269655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		// Clears first, then fills only title and description, leaving the other fields empty.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
