package com.velvavo.lgusndapplroffln;

/**
 * Fallback that shows dialog 2 with only the item's title and description, all other fields blank.
 */
final class Audio269651$18 implements Runnable {

	Audio269651$18(Audio269651 audioactivity, AudioItem audioitem) {
		this$0 = audioactivity;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before dialog 2 opens, and the fields are set before showDialog reads
		// them.
		this$0.removeDialog(3);
		this$0.hideRefreshing();
		this$0.refreshPlaylistView();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audio269651 this$0;
	final AudioItem item;
}
