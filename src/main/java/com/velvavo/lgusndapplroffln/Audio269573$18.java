/*
 * Follows the same steps as the track-info listener without any fetched result. It fills the
 * track-info fields with the item's title and description, blanks the rest, resets the scroll
 * position and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269573$18
  implements Runnable
{
  //--------------------------------------------------------------
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.refreshTrackList();
    this.activity.hideRefreshAction();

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

  final Audio269573 activity;
  final AudioItem item;

  //--------------------------------------------------------------
  Audio269573$18(Audio269573 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
