package com.velvavo.lgusndapplroffln;

/**
 * Fills the owner's track info fields from loaded info, then shows the info dialog.
 */
final class AudioInfoCallback implements TrackInfoListener
{
  final Audio269542 owner;
  final AudioItem item;

  AudioInfoCallback(final Audio269542 owner, final AudioItem item)
  {
    super();

    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final AudioResult trackInfo)
  {
    // The progress dialog (id 3) is removed before info dialog 2 is shown, so both never appear
    // together.
    owner.removeDialog(3);
    owner.cleanupFetchingTrackInfo();
    owner.trackInfoTitle = item.title;

    // A null result still shows the dialog, with empty artist, album and year.
    if (trackInfo != null)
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

    owner.updateTrackInfoBitmap();

    owner.showingTrackInfo = true;
    owner.showTrackInfo();
    owner.showDialog(2);
  }
}
