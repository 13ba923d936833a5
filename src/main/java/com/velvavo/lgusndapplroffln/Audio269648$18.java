package com.velvavo.lgusndapplroffln;

/**
 * Audio269648$18 shows the track info dialog with only the item's
 * own title and description
 */
final class Audio269648$18 implements Runnable {
	final Audio269648 activity;
	final AudioItem item;
	
	Audio269648$18(Audio269648 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Unlike the listener path, the views are refreshed before the fields are set, so
		// updateTrackInfoViews is what shows these values.
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackItem = null;
		// Basic item info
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
