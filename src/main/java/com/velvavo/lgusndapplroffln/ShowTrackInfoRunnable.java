package com.velvavo.lgusndapplroffln;

/**
 * Opens the info dialog for one item with only its title and description, without any lookup.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio269474 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio269474 audio, AudioItem item) { 
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here the dialog is prepared before the fields are set; TrackInfoResultListener prepares
		// it after.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
