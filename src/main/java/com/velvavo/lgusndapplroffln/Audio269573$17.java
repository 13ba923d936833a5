package com.velvavo.lgusndapplroffln;

/**
 * Fills the track info fields of the outer activity from the loaded info and shows dialog 2.
 */
final class Audio269573$17
  implements TrackInfoListener
{
  //--------------------------------------------------------------
  @Override
  public final void onTrackInfo(AudioResult info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.refreshTrackList();
    this.this$0.trackInfoTitle = this.item.title;

    // A null info clears artist, album and year to empty strings so that views from an earlier
    // track are not left showing.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    // The shoutcast field is always cleared, and the title and description always come from the
    // item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;

    this.this$0.trackInfoScrollY = 0;
    // The flag is set after the views are updated and before the dialog is shown.
    this.this$0.showingTrackInfo = true;

    this.this$0.hideRefreshAction();
    this.this$0.showDialog(2);
  }

  final Audio269573 this$0;
  final AudioItem item;

  //--------------------------------------------------------------
  Audio269573$17(Audio269573 myself, AudioItem item)
  {
    this.this$0 = myself;
    this.item = item;
  }
}
