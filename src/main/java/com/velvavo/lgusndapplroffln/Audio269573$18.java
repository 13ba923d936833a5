package com.velvavo.lgusndapplroffln;

/**
 * Fallback that shows only the item's own title and description, with all other fields cleared, in
 * dialog 2.
 */
final class Audio269573$18
  implements Runnable
{
  //--------------------------------------------------------------
  @Override
  public final void run()
  {
    // Dialog 3 is removed first, in the same order as the loaded-info path.
    this.this$0.removeDialog(3);
    this.this$0.refreshTrackList();
    this.this$0.hideRefreshAction();

    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;

    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;

    this.this$0.showDialog(2);
  }

  final Audio269573 this$0;
  final AudioItem item;

  //--------------------------------------------------------------
  Audio269573$18(Audio269573 myself, AudioItem item)
  {
    this.this$0 = myself;
    this.item = item;
  }
}
