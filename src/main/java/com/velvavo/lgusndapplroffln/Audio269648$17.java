package com.velvavo.lgusndapplroffln;

/**
 * The TrackInfoListener callback that fills in the track info of an item
 * and shows the track info dialog
 */
final class Audio269648$17 implements TrackInfoListener {
	final Audio269648 activity;
	final AudioItem item;
	
	Audio269648$17(Audio269648 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		// Dialog 3 is removed before the info is filled in, and dialog 2 is shown afterwards.
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		
		// Title (always from the item)
		activity.trackInfoTitle = item.title;
		
		// Other info
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings, not nulls, are used when no track info was returned, so the views
			// show blank fields.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);		
	}
	
}
