/*
 * Handles fetched track info: closes dialog 3, releases the owner's audio, fills the owner's
 * track-info fields from the item and the result, then builds the delayed HTML and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269647$17 implements TrackInfoListener {
	final Audio269647 owner;

	final AudioItem item;

	Audio269647$17(Audio269647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		owner.removeDialog(3);

		owner.destroyAudio();

		owner.trackInfoTitle = item.title;

		// A null result blanks artist, album and year.
		if (null == trackInfo) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.trackInfoToDelayedHtml();

		owner.showingTrackInfo = true;

		owner.initializeVolumeControls();

		owner.showDialog(2);
	}
}
