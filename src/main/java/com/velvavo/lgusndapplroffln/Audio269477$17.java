package com.velvavo.lgusndapplroffln;

final class Audio269477$17 implements TrackInfoListener {

	final Audio269477 audio;
	final AudioItem item;

	Audio269477$17(Audio269477 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never on screen at once.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog: the title and description come from the item, and
		// the other fields are left empty.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0; 
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		// showingTrackInfo is set before this call, so code that runs while the dialog opens sees
		// it as true.
		audio.showDialog(2); // ID_TRACK_INFO_DIALOG
	}

}
