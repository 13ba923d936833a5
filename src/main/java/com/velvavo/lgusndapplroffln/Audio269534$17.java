/*
 * Fills the activity's track-info fields for one item from a fetched result, then shows the info.
 * A null result blanks the artist, album and year. The title and description always come from the
 * item, and the Shoutcast field is always emptied. Dialog 3 is removed first, and dialog 2 is
 * shown last, after the list and the item are refreshed.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269534$17 implements TrackInfoListener {
   final Audio269534 activity;
   final AudioItem item;

   Audio269534$17(Audio269534 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(AudioResult trackInfo) {
      this.activity.removeDialog(3);
      this.activity.stopRefreshProgress();
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshList();
      this.activity.showingTrackInfo = true;
      this.activity.refreshItem();
      this.activity.showDialog(2);
   }
}
