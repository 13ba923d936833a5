/*
 * Track-info callback for one playing item that removes dialog 3, clears the pending task and
 * item, fills the activity's track-info fields from the item and result, using empty strings when
 * the result is null, resets scrolling, and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269550$17 implements TrackInfoListener {

	
	final Audio269550 activity;
	final AudioItem item;
	
	Audio269550$17(Audio269550 activity, AudioItem playingItem) {
		this.activity = activity;
		
		item = playingItem;
	}
	
	@Override
	public final void onTrackInfo(AudioResult info) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
	
}
