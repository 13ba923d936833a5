/*
 * Shows one item's track info without fetched data: closes dialog 3, clears the pending task and
 * item, keeps only title and description, blanks the other fields and opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269481$18 implements Runnable
{
	final Audio269481 owner;
	final AudioItem item;

	Audio269481$18(Audio269481 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.currentTrackInfoTask = null;
		owner.trackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
