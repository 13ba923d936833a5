package com.velvavo.lgusndapplroffln;

final class Audio269663$17
	implements TrackInfoListener
{
	final Audio269663 outer;
	final AudioItem item;

	Audio269663$17(Audio269663 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dismisses dialog 3 before showing dialog 2 with the collected details.
		outer.removeDialog(3);
		Audio269663.access$5100(outer);
		outer.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Empty strings rather than null so the dialog fields are always filled when no info
			// came back.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio269663.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio269663.access$5300(outer);
		outer.showDialog(2);
	}
}
