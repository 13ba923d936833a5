package com.velvavo.lgusndapplroffln;

/**
 * When track info loads, closes dialog 3 and opens dialog 2. Null info leaves artist, album and
 * year blank instead of null.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio269552 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio269552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(AudioResult info) {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called after the fields are set, unlike ShowTrackInfoTask, which resets first and then
		// fills them.
		owner.resetTrackInfoFields();
		owner.showDialog(2);
	}

}
