package com.velvavo.lgusndapplroffln;

/**
 * ShowTrackInfoTask shows the track info dialog with only the item's
 * own title and description
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio269648 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio269648 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Unlike the listener path, the views are refreshed before the fields are set, so
		// updateTrackInfoViews is what shows these values.
		activity.removeDialog(3);
		Audio269648.clearTrackInfo(activity);
		Audio269648.refreshTrackInfoViews(activity);
		// Basic item info
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio269648.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}        		
}
