/*
 * Handles a track-info result: it removes dialog 3, clears the task and pending item, fills the
 * activity's track-info fields from the item and the result, then shows dialog 2 scrolled to the
 * top.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269663$17
	implements TrackInfoListener
{
	final Audio269663 outer;
	final AudioItem item;

	Audio269663$17(Audio269663 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still opens dialog 2, with these fields left blank.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
