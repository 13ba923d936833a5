package com.velvavo.lgusndapplroffln;

/**
 * Fills the track info fields and shows dialog 2 in place of dialog 3.
 */
final class Audio269534$17 implements TrackInfoListener {
   final Audio269534 audio;
   final AudioItem item;

   Audio269534$17(Audio269534 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(AudioResult trackInfo) {
      this.audio.removeDialog(3);
      this.audio.stopRefreshProgress();
      this.audio.trackInfoTitle = this.item.title;
      // A null trackInfo blanks artist, album and year, so no values from a previous track are
      // shown.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The fields must be set before showingTrackInfo and refreshItem, which display them.
      this.audio.refreshList();
      this.audio.showingTrackInfo = true;
      this.audio.refreshItem();
      this.audio.showDialog(2);
   }
}
