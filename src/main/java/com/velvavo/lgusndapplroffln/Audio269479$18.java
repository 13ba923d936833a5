/*
 * Removes dialog 3 and stops the refresh animation, then shows dialog 2. The dialog holds only the
 * item's title and description; the artist, album, year and shoutcast fields are blanked.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269479$18 implements Runnable {

	final Audio269479 outer;
	final AudioItem item;
	
	Audio269479$18(Audio269479 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.stopRefreshAnimation();
		outer.trackInfoTitle       = item.title;
		outer.trackInfoArtist      = "";
		outer.trackInfoAlbum       = "";
		outer.trackInfoYear        = "";
		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
        outer.showDialog(2);

	}

}
