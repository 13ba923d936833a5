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
    public final void onTrackInfo(AudioResult info) {
    	// Got track info. Now popup track info dialog.
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	
        audio.trackInfoTitle = audioItem.title; 
        // A null info still shows the dialog, with empty artist, album and description.
        if (null != info) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoDescription = info.description;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoDescription = "";
        }
        audio.trackInfoShoutcast = "";

		audio.trackInfoScrollY = 0;
    	
		// Set before showDialog so that code building the dialog sees that track info was
		// requested.
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
   }
	
}
