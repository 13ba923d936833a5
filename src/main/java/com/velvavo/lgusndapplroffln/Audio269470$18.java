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
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoDescription = "";
		audio.trackInfoShoutcast = "";
	
		audio.trackInfoScrollY = 0;

		// Set before showDialog, as with the successful track info path.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
