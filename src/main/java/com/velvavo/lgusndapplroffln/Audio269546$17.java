/*
 * Takes a track's tags for one item, fills the owner's track-info fields, then removes dialog 3
 * and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269546$17
   implements TrackInfoListener
{
   final Audio269546 owner;
   final AudioItem item;

   Audio269546$17(Audio269546 activity, AudioItem audioItem)
   {
      owner = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(AudioResult info)
   {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      // Null info, meaning the tags could not be read, leaves artist, album and year as empty
      // strings. Title and description always come from the item.
      if (info != null)
      {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackInfoItem = null;
      owner.showDialog(2);
   }
}
