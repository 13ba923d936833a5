/*
 * Takes fetched info for one item and fills the activity's track-info fields from it. It then
 * removes dialog 3, refreshes the list, hides the refresh action and shows dialog 2. Title and
 * description always come from the item.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269573$17
  implements TrackInfoListener
{
  //--------------------------------------------------------------
  @Override
  public final void onTrackInfo(AudioResult info)
  {
    this.activity.removeDialog(3);
    this.activity.refreshTrackList();
    this.activity.trackInfoTitle = this.item.title;

    // A null result blanks artist, album and year instead of failing.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    // The scroll position is reset to 0 each time before the dialog is shown.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;

    this.activity.hideRefreshAction();
    this.activity.showDialog(2);
  }

  final Audio269573 activity;
  final AudioItem item;

  //--------------------------------------------------------------
  Audio269573$17(Audio269573 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
