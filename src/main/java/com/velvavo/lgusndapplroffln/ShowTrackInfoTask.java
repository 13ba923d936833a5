/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3; artist,
 * album, year and shoutcast are cleared to empty strings before the views refresh.
 */
package com.velvavo.lgusndapplroffln;

final class ShowTrackInfoTask implements Runnable {
	final Audio269552 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio269552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
