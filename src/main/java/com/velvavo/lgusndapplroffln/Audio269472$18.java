/*
 * Opens the track info dialog for one item without fetched metadata, after dropping the progress
 * dialog and clearing the pending trackInfoItem.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269472$18 implements Runnable {
	Audio269472$18(final Audio269472 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Audio269472 owner;
	
	final AudioItem item;
	
	@Override
	public final void run() {

		// track info progress dialog
		owner.removeDialog(3);
		
		owner.hideRefreshProgress();
		
		owner.trackInfoItem = null;
		
		// Only the item's own title and description are known here, so artist, album, year and the
		// shoutcast field are blanked.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Scroll resets to 0 so the dialog opens at its top.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		
		// track info dialog
		owner.showDialog(2);
	}
}
