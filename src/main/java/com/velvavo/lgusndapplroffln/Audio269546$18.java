package com.velvavo.lgusndapplroffln;

/**
 * Shows dialog 2 with only the item's own title and description, without reading any tags.
 */
final class Audio269546$18
   implements Runnable
{
   final Audio269546 owner;
   final AudioItem item;

   Audio269546$18(Audio269546 activity, AudioItem audioItem)
   {
      owner = activity;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      // Same end state as a null AudioResult result: title and description come from the item and
      // the other fields are empty.
      owner.removeDialog(3);
      // Clears both the task and the pending item, as the listener result does.
      owner.trackInfoTask = null;
      owner.pendingTrackInfoItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      // The flag is set before showDialog(2), matching the order used for the listener result.
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
