/*
 * Opens the track-info dialog (id 2) for one item with only its title filled in, after closing
 * dialog 3 and clearing the pending task and item. Every other text field is set empty, the same
 * as the listener's null-info case.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269470$18
	implements java.lang.Runnable {

	final com.velvavo.lgusndapplroffln.Audio269470 activity;
	final com.velvavo.lgusndapplroffln.AudioItem   audioItem;

	Audio269470$18(
		com.velvavo.lgusndapplroffln.Audio269470 activity,
		com.velvavo.lgusndapplroffln.AudioItem   item) {
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = "";
		activity.trackInfoShoutcast = "";
	
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
