package com.velvavo.lgusndapplroffln;

final class Audio269519$17 implements TrackInfoListener
{

	Audio269519$17(Audio269519 audio, AudioItem audioItem)
	{
		super();
		audio269519 = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo)
	{

		// Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
		audio269519.removeDialog(3);

		audio269519.trackInfoTask = null;

		audio269519.trackInfoTitle = audioItem.title;
		// A null trackInfo still shows the dialog, with empty artist, album and year instead of
		// old values.
		if(trackInfo != null)
		{
			audio269519.trackInfoArtist = trackInfo.artist;
			audio269519.trackInfoAlbum = trackInfo.album;
			audio269519.trackInfoYear = trackInfo.year;
		} else
		{
			audio269519.trackInfoArtist = "";
			audio269519.trackInfoAlbum = "";
			audio269519.trackInfoYear = "";
		}
		// Always cleared, so a value from an earlier track never shows with this one.
		audio269519.trackInfoShoutcast = "";
		audio269519.trackInfoDescription = audioItem.description;

		audio269519.trackInfoScrollY = 0;

		audio269519.showingTrackInfo = true;

		audio269519.trackInfoItem = null;
		audio269519.showDialog(2);
	}

	final AudioItem audioItem;
	final Audio269519 audio269519;
}
