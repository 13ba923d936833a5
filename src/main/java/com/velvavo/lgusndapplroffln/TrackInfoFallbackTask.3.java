package com.velvavo.lgusndapplroffln;

final class TrackInfoFallbackTask implements Runnable {
	private final Audio269546 owner;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Audio269546 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshSpinner();
		// Unlike the loaded callback, the dialog is prepared before the fields are set, and
		// updateTrackInfoViews runs afterwards.
		owner.prepareTrackInfoDialog();
		// Load the track info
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
