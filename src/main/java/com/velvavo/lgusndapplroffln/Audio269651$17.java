package com.velvavo.lgusndapplroffln;

/**
 * Fills the activity's track-info fields from a AudioResult result, then replaces dialog 3 with
 * dialog 2.
 */
final class Audio269651$17 implements TrackInfoListener {

	Audio269651$17(Audio269651 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		activity.removeDialog(Audio269651.GET_TRACK_INFO);
		activity.hideRefreshing();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the title and description from the item and
		// blank artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields have to be set first, because dialog 2 reads them.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}

	final Audio269651 activity;
	final AudioItem item;
}
