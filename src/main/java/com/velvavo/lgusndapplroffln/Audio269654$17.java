package com.velvavo.lgusndapplroffln;

final class Audio269654$17
  implements TrackInfoListener
{
  final Audio269654 this$0;
  final AudioItem val$a;

  Audio269654$17(Audio269654 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(AudioResult trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 with the details is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    // A null result still opens the details with the item's own title and description and blank
    // metadata.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Cleared so a value from an earlier track is not shown.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
