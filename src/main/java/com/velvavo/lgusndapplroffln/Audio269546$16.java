/*
 * Passes a metadata fetch's outcome to the owning screen: a result goes to showTrackInfo along
 * with the item it was fetched for.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269546$16
   implements MetadataFetchTask.ResultListener
{
   final Audio269546 owner;
   final AudioItem item;

   Audio269546$16(Audio269546 activity, AudioItem audioItem)
   {
      owner = activity;
      item = audioItem;
   }

   @Override
   public final void onResult(AudioResult result)
   {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(String html, int status)
   {
      // Only ERROR_HTTP and ERROR_BAD_HTML keep the returned html in owner.lastBadHtml; other
      // errors are ignored.
      switch (status)
      {
         case MetadataFetchTask.ERROR_HTTP:
         case MetadataFetchTask.ERROR_BAD_HTML:
            owner.lastBadHtml = html;
            break;

         default:
            break;
      }
   }
}
