package com.velvavo.lgusndapplroffln;

/**
 * Shows the info dialog for one item, filling in whatever details the lookup returned.
 */
final class TrackInfoResultListener implements TrackInfoListener {
	final Audio269474 audio;
	final AudioItem item;
	TrackInfoResultListener(Audio269474 audio, AudioItem item) { 
		this.audio = audio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(AudioResult t) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the artist, album and year left blank.
		if (t != null) {
			audio.trackInfoArtist = t.artist;
			audio.trackInfoAlbum = t.album;
			audio.trackInfoYear = t.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
