package com.velvavo.lgusndapplroffln;

/**
 * Fills the track fields from loaded track info and then swaps dialog 3 for dialog 2.
 */
final class TrackLoadListener implements TrackInfoListener {
	private final Audio269471 outer;
	private final AudioItem item;
	
	TrackLoadListener(final Audio269471 outer, final AudioItem item) {
		this.outer = outer;
		this.item=item;
	}
	
	@Override
	public final void onTrackInfo(final AudioResult track) {
		outer.removeDialog(3);
		outer.clearData();
		outer.trackTitle=item.title;
		// A null track blanks artist, album and genre so no values linger from an earlier item.
		if (track!=null) {
			outer.trackArtist=track.artist;
			outer.trackAlbum=track.album;
			outer.trackGenre=track.genre;
		} else {
			outer.trackArtist="";
			outer.trackAlbum="";
			outer.trackGenre="";
		}
		outer.trackComment="";
		outer.trackDescription=item.description;
		outer.updateNotif();
		outer.trackInfoShown=true;
		outer.initTTS();
		outer.showDialog(2);
	}
}
