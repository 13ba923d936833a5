package com.velvavo.lgusndapplroffln;

final class Audio269548$16
   implements MetadataFetchTask.ResultListener
{
   final Audio269548 owner;
   final AudioItem item;

   Audio269548$16(Audio269548 audio269548, AudioItem audioItem)
   {
      owner = audio269548;
      item = audioItem;
   }

   /**
    * Result handling is passed back to the owner together with the item this listener was made
    * for.
    */
   @Override
   public final void onResult(AudioResult result)
   {
      Audio269548.access$3100(owner, item, result);
   }

   @Override
   public final void onStatus(String html, int status)
   {
      // Only statuses -3 and -1 keep the html on the owner; all others are ignored.
      switch (status)
      {
         case -3:
         case -1:
            owner.lastBadHtml = html;
            break;

         default:
            break;
      }
   }
}
