/*
 * Passes a fetched metadata result to the activity's showTrackInfo for the item captured at
 * construction; on ERROR_HTTP or ERROR_BAD_HTML it stores the returned html in the activity's
 * lastBadHtml and ignores any other code.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269515$16 implements MetadataFetchTask.ResultListener {
    final Audio269515 activity;
    final AudioItem item;

    Audio269515$16(Audio269515 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
        
    @Override
    public final void onResult(AudioResult result) {
        activity.showTrackInfo(item, result); 
    }
        
    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
