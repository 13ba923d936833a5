package com.velvavo.lgusndapplroffln;

final class Audio269550$18 implements Runnable {

	
	final Audio269550 this$0;
	final AudioItem val$playingItem;
	
	Audio269550$18(Audio269550 act, AudioItem playingItem) {
		this$0 = act;
		
		val$playingItem = playingItem;
	}
	
	/**
	 * Fallback that sets the same fields as the listener with null info, except that access$5300
	 * runs before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio269550.access$5100(this$0);
		Audio269550.access$5300(this$0);
		this$0.trackInfoTitle = val$playingItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$playingItem.description;
		Audio269550.access$4900(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
	
}
