/*
 * Once track info arrives, fills the activity's track-info fields for one audio item and opens
 * dialog 2. It first removes dialog 3 and clears trackInfoTask; with null track info, the artist,
 * album and year become empty strings.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269519$17 implements TrackInfoListener
{

	Audio269519$17(Audio269519 activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo)
	{

		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackInfoTitle = audioItem.title;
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
		activity.trackInfoDescription = audioItem.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.trackInfoItem = null;
		// All fields are set before this call, so they hold the new values when the dialog is
		// shown.
		activity.showDialog(2);
	}

	final AudioItem audioItem;
	final Audio269519 activity;
}
