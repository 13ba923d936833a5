/*
 * Receives the outcome of a metadata fetch for one AudioItem on behalf of an Audio269517 activity:
 * a result is passed with the item to showTrackInfo, and for some error codes the message is
 * stored in the activity's lastBadHtml field.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269517$16 implements MetadataFetchTask.ResultListener {
    final Audio269517 outer;
    final AudioItem item;

    Audio269517$16(Audio269517 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message in lastBadHtml; other errors are ignored silently.
        switch (code) {
         case MetadataFetchTask.ERROR_HTTP:
         case MetadataFetchTask.ERROR_BAD_HTML:
            outer.lastBadHtml = message;
            break;
         default:
            break;
        }
    }
}
