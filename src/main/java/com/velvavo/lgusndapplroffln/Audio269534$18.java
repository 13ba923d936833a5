package com.velvavo.lgusndapplroffln;

/**
 * Shows the item with only its title and description when no track details are available.
 */
final class Audio269534$18 implements Runnable {
	final Audio269534 audio;
	final AudioItem item;

	Audio269534$18(Audio269534 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopRefreshProgress();
		this.audio.refreshItem();
		// The title and description are set after refreshItem but before showingTrackInfo is set.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshList();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
