package com.velvavo.lgusndapplroffln;

/**
 * Shows the info dialog with only the item's own title and description, clearing fields from an
 * earlier track.
 */
final class AudioInfoDialogRunnable implements Runnable
{
  final Audio269542 owner;
  final AudioItem item;

  AudioInfoDialogRunnable(final Audio269542 owner, final AudioItem item)
  {
    super();

    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.cleanupFetchingTrackInfo();
    // Fields are set after showTrackInfo here, so that call may see the previous track's values;
    // dialog 2 is built afterwards from the new ones.
    owner.showTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoBitmap();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
