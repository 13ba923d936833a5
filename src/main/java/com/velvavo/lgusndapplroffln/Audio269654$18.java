/*
 * Shows the item's own title and description with every fetched field blank. This leaves the
 * activity in the same state as the $17 listener does with null info.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269654$18
  implements Runnable
{
  final Audio269654 activity;
  final AudioItem item;

  Audio269654$18(Audio269654 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // The task and the pending item are cleared before the dialog with id 2 is shown, so no
    // outstanding request remains.
    this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
