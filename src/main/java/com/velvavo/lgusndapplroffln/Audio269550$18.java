package com.velvavo.lgusndapplroffln;

final class Audio269550$18 implements Runnable {

	
	final Audio269550 activity;
	final AudioItem item;
	
	Audio269550$18(Audio269550 activity, AudioItem playingItem) {
		this.activity = activity;
		
		item = playingItem;
	}
	
	/**
	 * Fallback that sets the same fields as the listener with null info, except that pendingTrackInfoItem
	 * is cleared before the fields are set.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
