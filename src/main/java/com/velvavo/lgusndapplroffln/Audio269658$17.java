package com.velvavo.lgusndapplroffln;

final class Audio269658$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio269658 audio;

	Audio269658$17(Audio269658 radio, AudioItem item)
	{
		this.audio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult ti)
	{
		// Dialog 3 is dismissed before dialog 2 shows the gathered info.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if(ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared every time so no earlier value carries over.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
