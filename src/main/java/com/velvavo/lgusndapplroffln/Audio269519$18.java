package com.velvavo.lgusndapplroffln;

final class Audio269519$18 implements Runnable
{

	Audio269519$18(Audio269519 audio, AudioItem audioItem)
	{
		super();
		audio269519 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{

		// Same result as a null trackInfo: the title and description from audioItem with the other
		// fields emptied.
		audio269519.removeDialog(3);

		audio269519.trackInfoTask = null;

		audio269519.trackInfoItem = null;

		audio269519.trackInfoTitle = audioItem.title;
		audio269519.trackInfoArtist = "";
		audio269519.trackInfoAlbum = "";
		audio269519.trackInfoYear = "";
		audio269519.trackInfoShoutcast = "";
		audio269519.trackInfoDescription = audioItem.description;

		audio269519.trackInfoScrollY = 0;

		audio269519.showingTrackInfo = true;
		audio269519.showDialog(2);
	}

	final AudioItem audioItem;
	final Audio269519 audio269519;
}
