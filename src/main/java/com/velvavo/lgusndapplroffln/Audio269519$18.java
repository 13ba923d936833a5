/*
 * Shows track info for one audio item using only its own title and description, with the artist,
 * album, year and shoutcast fields left empty. It removes dialog 3, clears the task and the item,
 * resets the scroll position, then opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269519$18 implements Runnable
{

	Audio269519$18(Audio269519 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{

		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackInfoItem = null;

		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem audioItem;
	final Audio269519 activity;
}
