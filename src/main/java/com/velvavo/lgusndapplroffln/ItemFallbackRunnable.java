package com.velvavo.lgusndapplroffln;

/**
 * Shows dialog 2 with only the item's own title and description, clearing all fetched fields to
 * empty strings.
 */
final class ItemFallbackRunnable implements Runnable
{
	final Audio269645	owner;
	final AudioItem		item;

	ItemFallbackRunnable(final Audio269645 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearControlState();
    owner.disableControls();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
		owner.setupMetaControls();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
