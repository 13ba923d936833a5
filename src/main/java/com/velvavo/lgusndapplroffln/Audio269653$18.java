/*
 * Removes dialog 3 and shows dialog 2 for one item with only its title and description filled in.
 * It clears the pending task references and leaves the same state that the track-info listener
 * sets for a null result.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269653$18 implements Runnable
{
	final Audio269653 owner;
	final AudioItem item;
	
	Audio269653$18( Audio269653 activity, AudioItem item )
	{
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.gettingTrackInfo = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
