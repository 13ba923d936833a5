/*
 * Removes dialog 3 and shows dialog 2 with track info. Title and description come from the item,
 * and artist, album and year come from the result, or become empty strings when the result is
 * null. Shoutcast is always cleared, and the flag is set before the dialog opens.
 */
package com.velvavo.lgusndapplroffln;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio269552 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio269552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(AudioResult info) {
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
