/*
 * Shows dialog 2 for one item without any fetched track info. It closes dialog 3 and clears the
 * pending task and item. It then fills the fields as $17 does for a null result: title and
 * description come from the item, the other text fields are empty, and scrolling starts at the
 * top.
 */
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
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
