package com.velvavo.lgusndapplroffln;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	private final Audio269546 owner;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio269546 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult information) {
		// Removes dialog 3 and shows dialog 2 filled with the loaded details.
		owner.removeDialog(3);
		owner.hideRefreshSpinner();

		// Load the track info
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog with only the item's title and description, and
		// empty artist, album and year.
		if(information != null) {
			owner.trackInfoArtist = information.artist;
			owner.trackInfoAlbum = information.album;
			owner.trackInfoYear = information.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
