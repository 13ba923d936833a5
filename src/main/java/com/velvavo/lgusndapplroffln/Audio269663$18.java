/*
 * Fallback that removes dialog 3, clears the task and pending item, and opens dialog 2 with only
 * the item's title and description, with other track-info fields blank.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269663$18
	implements Runnable
{
	final Audio269663 outer;
	final AudioItem item;

	Audio269663$18(Audio269663 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
