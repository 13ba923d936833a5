package com.velvavo.lgusndapplroffln;

/**
 * Fills the activity's track-info fields from a AudioResult result, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio269651$17 implements TrackInfoListener {

	Audio269651$17(Audio269651 audioactivity, AudioItem audioitem) {
		this$0 = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackinfo) {
		this$0.removeDialog(3);
		this$0.hideRefreshing();
		this$0.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the title and description from the item and
		// blank artist, album and year.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// The fields have to be set first, because dialog 2 reads them.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.refreshPlaylistView();
		this$0.showDialog(2);
	}

	final Audio269651 this$0;
	final AudioItem item;
}
