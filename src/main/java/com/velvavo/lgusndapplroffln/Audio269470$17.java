/*
 * Handles track info once it arrives: closes dialog 3, clears the pending task and item, fills the
 * activity's track-info fields and opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269470$17
	implements TrackInfoListener {

	final com.velvavo.lgusndapplroffln.Audio269470 activity;
	final com.velvavo.lgusndapplroffln.AudioItem   audioItem;

	Audio269470$17(
		com.velvavo.lgusndapplroffln.Audio269470 activity,
		com.velvavo.lgusndapplroffln.AudioItem   item) {
		this.activity = activity;
		audioItem = item;
	}

    @Override
    public final void onTrackInfo(AudioResult info) {
    	// Got track info. Now popup track info dialog.
    	activity.removeDialog(3);
    	activity.trackInfoTask = null;
    	
        activity.trackInfoTitle = audioItem.title; 
        // A null result still opens the dialog, showing only the item title with empty artist,
        // album and description.
        if (null != info) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoDescription = info.description;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoDescription = "";
        }
        activity.trackInfoShoutcast = "";

		// Reset to zero so no value from an earlier item carries over.
		activity.trackInfoScrollY = 0;
    	
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
   }
	
}
