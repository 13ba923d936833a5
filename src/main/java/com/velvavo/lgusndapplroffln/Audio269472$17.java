/*
 * Fills the owner's track info fields for one item from a fetched result, then replaces the
 * progress dialog with the track info dialog.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269472$17 implements TrackInfoListener {
	Audio269472$17(final Audio269472 owner,	final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Audio269472 owner;
	
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(AudioResult trackInfo) {
		
		// track info progress dialog
		owner.removeDialog(3);
		
		owner.hideRefreshProgress();

		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blanked and only the
		// item's own title and description shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		
		// Clearing trackInfoItem marks that no track info request is still pending.
		owner.trackInfoItem = null;
		
		// track info dialog
		owner.showDialog(2);
	}
}
