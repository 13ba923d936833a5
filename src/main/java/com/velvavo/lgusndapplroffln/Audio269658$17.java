/*
 * Fills the activity's track-info fields from the result, using blank artist, album and year when
 * it is null, then removes dialog 3 and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269658$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio269658 activity;

	Audio269658$17(Audio269658 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo)
	{
		activity.removeDialog(3);
		// Clearing the task and the pending item marks the fetch as finished.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = this.item.title;
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// Scroll is reset so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
