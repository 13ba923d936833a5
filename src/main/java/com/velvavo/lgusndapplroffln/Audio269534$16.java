/*
 * Passes fetched metadata for one audio item to the activity's showTrackInfo. On an HTTP or
 * bad-HTML error it stores the returned HTML in the activity's lastBadHtml, and it ignores other
 * error codes.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269534$16 implements MetadataFetchTask.ResultListener {
   final Audio269534 activity;
   final AudioItem item;

   Audio269534$16(Audio269534 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case MetadataFetchTask.ERROR_HTTP:
      case MetadataFetchTask.ERROR_BAD_HTML:
         this.activity.lastBadHtml = html;
         break;
      default:
         break;
      }
   }
}
