package com.velvavo.lgusndapplroffln;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio269655 owner;
	final AudioItem item;

	TrackInfoCallback(Audio269655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open together.
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		//Show the new track info
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called after the fields are set and the views refreshed.
		owner.clearTrackInfo();
		owner.showDialog(2);
	}

}
