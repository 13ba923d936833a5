package com.velvavo.lgusndapplroffln;

/**
 * Shows the track info dialog for an item, with only its title and description.
 *
 */
final class ShowItemRunnable implements Runnable {
	final AudioItem item;
	final Audio269656 outer;

	/**
	 * Runs the same steps as TrackInfoCallback with null info, but calls
	 * handleTrackInfoSwipeMessages before the fields are set.
	 */
	ShowItemRunnable(Audio269656 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoListener();
		outer.handleTrackInfoSwipeMessages();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.startTrackInfoAnimation();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
