package com.velvavo.lgusndapplroffln;

final class Audio269550$18 implements Runnable {

	
	final Audio269550 this$0;
	final AudioItem val$playingItem;
	
	Audio269550$18(Audio269550 act, AudioItem playingItem) {
		this$0 = act;
		
		val$playingItem = playingItem;
	}
	
	/**
	 * Fallback that sets the same fields as the listener with null info, except that pendingTrackInfoItem
	 * is cleared before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$playingItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$playingItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
