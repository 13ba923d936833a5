package com.velvavo.lgusndapplroffln;

/**
 * Fills outer's track info fields from the loaded info and shows dialog 2, after removing dialog 3
 * and clearing the track info listener.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audio269656 outer;

	TrackInfoCallback(Audio269656 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		outer.removeDialog(3);
		outer.clearTrackInfoListener();
		// The title comes from the item, not from the loaded info.
		outer.trackInfoTitle = item.title;
		// If no track info, we will display an empty dialog.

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
		outer.trackInfoDescription = item.description;
		outer.startTrackInfoAnimation();
		outer.showingTrackInfo = true;
		outer.handleTrackInfoSwipeMessages();
		outer.showDialog(2);
	}
}
