package com.velvavo.lgusndapplroffln;

final class Audio269658$18
	implements Runnable
{
	final AudioItem item;
	final Audio269658 audio;

	Audio269658$18(Audio269658 androidradio, AudioItem audioItem)
	{
		audio = androidradio;
		item = audioItem;
	}

	/**
	 * This is the fallback without lookup data: only the title and description from the item are
	 * shown.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Called before the fields are filled here, unlike the listener, which fills the fields
		// first and then shows the query.
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
