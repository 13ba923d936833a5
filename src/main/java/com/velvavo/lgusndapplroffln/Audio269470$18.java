package com.velvavo.lgusndapplroffln;

/**
 * Fallback that shows the info dialog with only the title and file when no track info is
 * available.
 */
final class Audio269470$18
	implements java.lang.Runnable {

	final com.velvavo.lgusndapplroffln.Audio269470 audio;
	final com.velvavo.lgusndapplroffln.AudioItem   audioItem;

	Audio269470$18(
		com.velvavo.lgusndapplroffln.Audio269470 audio_,
		com.velvavo.lgusndapplroffln.AudioItem   item) {
		audio     = audio_;
		audioItem = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio269470.access$5100(audio);
		Audio269470.access$5300(audio);
		audio.infoTitle = audioItem.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoDescription = "";
		audio.infoNote = "";
		audio.infoFile = audioItem.file;
	
		Audio269470.access$4900(audio);

		// Set before showDialog, as with the successful track info path.
		audio.trackInfoRequested = true;
		audio.showDialog(2);
	}

}
