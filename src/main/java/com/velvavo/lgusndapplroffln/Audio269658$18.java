/*
 * Shows an item's track info without any fetched metadata: the title and description come from the
 * item and the other fields are blanked, the same state Audio269658$17 sets for a null result,
 * before dialog 3 is swapped for dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269658$18
	implements Runnable
{
	final AudioItem item;
	final Audio269658 activity;

	Audio269658$18(Audio269658 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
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
