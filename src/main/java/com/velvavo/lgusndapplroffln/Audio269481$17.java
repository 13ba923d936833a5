/*
 * On arriving track info for one item, closes dialog 3, clears the running task, fills the
 * activity's track-info fields, then opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269481$17 implements TrackInfoListener
{
	final Audio269481 owner;
	final AudioItem item;
	
	Audio269481$17(Audio269481 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult track)
	{
		owner.removeDialog(3);
		owner.currentTrackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if(track != null)
		{
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum = track.album;
			owner.trackInfoYear = track.year;
		}
		else
		{
			// A null track blanks these fields so an earlier track's values are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.trackItem = null;
		owner.showDialog(2);
	}
}
