/*
 * Receives track info for one item and moves the outer screen from dialog 3 to dialog 2. It clears
 * the pending task and item, takes the title and description from the item, and takes the artist,
 * album and year from the result. When the result is null it uses empty strings, so nothing from
 * an earlier track remains; the scroll position starts at 0.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269568$17
  implements TrackInfoListener
{
  final Audio269568 outer;
  final AudioItem item;

  Audio269568$17(Audio269568 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  @Override
  public final void onTrackInfo(AudioResult trackInfo) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackItem = null;
    outer.showDialog(2);
  }
}
