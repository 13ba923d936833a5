package com.velvavo.lgusndapplroffln;

/**
 * Fills the owner's info fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoHandler implements TrackInfoListener {
	final Audio269660 owner;
	final AudioItem item;

	TrackInfoHandler(Audio269660 audio269660, AudioItem audioItem) {
		owner = audio269660;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		owner.removeDialog(3);
		Audio269660.stopRefreshAnimation(owner);
		owner.infoTitle = item.title;
		// A null lookup leaves artist, album and genre empty while title and URL still come from
		// the item.
		owner.infoArtist = trackInfo != null ? trackInfo.artist : "";
		owner.infoAlbum = trackInfo != null ? trackInfo.album : "";
		owner.infoGenre = trackInfo != null ? trackInfo.genre : "";
		owner.infoDescription = "";
		owner.infoUrl = item.url;
		Audio269660.updateTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Audio269660.hideRefreshAnimation(owner);
		owner.showDialog(2);
	}
}
