package com.velvavo.lgusndapplroffln;

/**
 * Shows the info dialog with only title and URL when no track details are available.
 */
final class ShowEmptyTrackInfoTask implements Runnable {
	final Audio269660 owner;
	final AudioItem item;

	ShowEmptyTrackInfoTask(Audio269660 audio269660, AudioItem audioItem) {
		owner = audio269660;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio269660.stopRefreshAnimation(owner);
		Audio269660.hideRefreshAnimation(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoDescription = "";
		owner.infoUrl = item.url;
		Audio269660.updateTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
