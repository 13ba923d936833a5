package com.velvavo.lgusndapplroffln;

/**
 * Shows the track-info dialog (2) after dismissing dialog 3. A null info leaves artist, album and
 * year empty instead of null.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio269512 activity;
	final AudioItem item;

	TrackInfoLoadListener(final Audio269512 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioResult info) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are filled before prepareTrackInfo, which uses them to build the dialog
		// contents.
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoMenu();
		activity.showDialog(2);
	}
}
