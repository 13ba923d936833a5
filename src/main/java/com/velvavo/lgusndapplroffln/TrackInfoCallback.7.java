package com.velvavo.lgusndapplroffln;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2, first dismissing dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio269645	owner;
	final AudioItem		item;

	TrackInfoCallback(final Audio269645 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
  public final void onTrackInfo(final AudioResult trackInfo)
  {
    owner.removeDialog(3);
    owner.clearControlState();
		owner.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year empty, while the title and description still
    // come from the item.
    if	(trackInfo != null)
    {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
    }
    else
    {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
    }
		owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
		owner.setupMetaControls();
    owner.showingTrackInfo = true;
    // Controls are disabled only after the fields are set and showingTrackInfo is true.
    owner.disableControls();
    owner.showDialog(2);
  }

}
