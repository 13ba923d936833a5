/*
 * Fills the owner activity's track-info fields from a lookup result for one item, then removes
 * dialog 3 and shows dialog 2. A null result blanks artist, album and year; title and description
 * always come from the item, and the pending task and gettingTrackInfo references are cleared.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269653$17 implements TrackInfoListener
{
	final Audio269653 owner;
	final AudioItem item;
	
	Audio269653$17( Audio269653 activity, AudioItem item )
	{
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( AudioResult trackInfo )
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		if ( trackInfo != null )
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
			
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.gettingTrackInfo = null;
		this.owner.showDialog(2);
	}
}
