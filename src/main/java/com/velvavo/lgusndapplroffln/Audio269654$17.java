/*
 * Receives track info for one item and fills all of the activity's track-info fields. It then
 * removes the dialog with id 3 and shows the one with id 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269654$17
  implements TrackInfoListener
{
  final Audio269654 activity;
  final AudioItem item;

  Audio269654$17(Audio269654 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(AudioResult trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year to empty strings rather than null. The title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The pending item is cleared because this request has now been answered.
    this.activity.pendingTrackInfoItem = null;
    this.activity.showDialog(2);
  }
}
