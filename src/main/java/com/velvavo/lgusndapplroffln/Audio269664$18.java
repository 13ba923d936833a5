/*
 * Closes dialog 3, hides the refresh action and opens dialog 2 showing only the track's title and
 * description, with the artist, album, year and shoutcast fields set empty.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269664$18 implements Runnable {
	final AudioItem track;
	final Audio269664 outer;

	Audio269664$18(Audio269664 activity, AudioItem item) {
		outer = activity;
		track = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.trackInfoItem = null;
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
