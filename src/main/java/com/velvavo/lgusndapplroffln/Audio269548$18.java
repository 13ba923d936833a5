package com.velvavo.lgusndapplroffln;

final class Audio269548$18
   implements Runnable
{
   final Audio269548 owner;
   final AudioItem item;

   Audio269548$18(Audio269548 audio269548, AudioItem audioItem)
   {
      owner = audio269548;
      item = audioItem;
   }

   @Override
   public final void run()
   {
      // Same end state as a null TrackInfo result: title and description come from the item and
      // the other fields are empty.
      owner.removeDialog(3);
      Audio269548.access$5100(owner);
      Audio269548.access$5300(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio269548.access$4900(owner);
      // The flag is set before showDialog(2), matching the order used for the listener result.
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
