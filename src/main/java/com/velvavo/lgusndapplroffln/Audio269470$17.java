package com.velvavo.lgusndapplroffln;

final class Audio269470$17
	implements TrackInfoListener {

	final com.velvavo.lgusndapplroffln.Audio269470 audio;
	final com.velvavo.lgusndapplroffln.AudioItem   audioItem;

	Audio269470$17(
		com.velvavo.lgusndapplroffln.Audio269470 audio_,
		com.velvavo.lgusndapplroffln.AudioItem   item) {
		audio     = audio_;
		audioItem = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	// Got track info. Now popup track info dialog.
    	audio.removeDialog(3);
    	Audio269470.access$5100(audio);
    	
        audio.infoTitle = audioItem.title; 
        // A null info still shows the dialog, with empty artist, album and description.
        if (null != info) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoDescription = info.description;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoDescription = "";
        }
        audio.infoNote = "";
        audio.infoFile = audioItem.file;

		Audio269470.access$4900(audio);
    	
		// Set before showDialog so that code building the dialog sees that track info was
		// requested.
		audio.trackInfoRequested = true;
		Audio269470.access$5300(audio);
		audio.showDialog(2);
   }
	
}
