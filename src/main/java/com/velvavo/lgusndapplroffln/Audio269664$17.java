/*
 * Closes dialog 3, hides the refresh action, fills the activity's track-info fields from the track
 * and the fetched info, then opens dialog 2; a null info sets artist, album and year to empty
 * strings.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269664$17 implements TrackInfoListener {
	final AudioItem track;
	final Audio269664 outer;

	Audio269664$17(Audio269664 activity, AudioItem item) {
		outer = activity;
		track = item;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.trackInfoTitle = track.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}
