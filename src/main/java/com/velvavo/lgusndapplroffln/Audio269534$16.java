package com.velvavo.lgusndapplroffln;

/**
 * Forwards a metadata result to the activity's track info display.
 */
final class Audio269534$16 implements MetadataFetchTask.ResultListener {
   final Audio269534 audio;
   final AudioItem item;

   Audio269534$16(Audio269534 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // For codes -3 and -1, the failing HTML is kept on the activity. All other codes are
      // ignored.
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
         break;
      default:
         break;
      }
   }
}
