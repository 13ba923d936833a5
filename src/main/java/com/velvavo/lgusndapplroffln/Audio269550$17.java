package com.velvavo.lgusndapplroffln;

final class Audio269550$17 implements TrackInfoListener {

	
	final Audio269550 this$0;
	final AudioItem val$playingItem;
	
	Audio269550$17(Audio269550 act, AudioItem playingItem) {
		this$0 = act;
		
		val$playingItem = playingItem;
	}
	
	/**
	 * Closes dialog 3 and fills the track info fields, then shows dialog 2. A null info leaves
	 * artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(AudioResult info) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$playingItem.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whatever info holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$playingItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
	}
	
}
