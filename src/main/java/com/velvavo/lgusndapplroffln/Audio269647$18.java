/*
 * Shows track info without fetched metadata: closes dialog 3, releases audio, fills only the title
 * and description, blanks the other fields, then shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269647$18 implements Runnable {
	final Audio269647 owner;

	final AudioItem item;

	Audio269647$18(Audio269647 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.destroyAudio();

		owner.initializeVolumeControls();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoToDelayedHtml();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
