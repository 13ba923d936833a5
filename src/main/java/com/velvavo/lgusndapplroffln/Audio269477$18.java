package com.velvavo.lgusndapplroffln;

final class Audio269477$18 implements Runnable {

	final Audio269477 audio;
	final AudioItem item;

	Audio269477$18(Audio269477 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Fallback with no track metadata: the dialog shows only the item's title and description.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are filled in before the dialog is shown, so it opens with this content.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2); // ID_TRACK_INFO_DIALOG
	}

}
