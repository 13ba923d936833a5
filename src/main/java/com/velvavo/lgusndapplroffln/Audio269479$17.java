/*
 * Fills the activity's track-info fields when a fetch completes. It removes dialog 3 and resets
 * the fields. The title and description come from the item, and the artist, album and year come
 * from the result. It then stops the refresh animation and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269479$17 implements TrackInfoListener {
	final Audio269479 outer;
	final AudioItem item;
	
	Audio269479$17(Audio269479 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result leaves those three fields as empty strings instead of null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum  = info.album;
			outer.trackInfoYear   = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.stopRefreshAnimation();
		outer.showDialog(2);
	}
}
