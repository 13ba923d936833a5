package com.velvavo.lgusndapplroffln;

final class Audio269568$18
  implements Runnable
{
  final Audio269568 outer;
  final AudioItem item;

  Audio269568$18(Audio269568 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  /**
   * Fallback when no track info is available: shows the same dialog with only the item's title and
   * description.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio269568.access$5100(outer);
    Audio269568.access$5300(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio269568.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
