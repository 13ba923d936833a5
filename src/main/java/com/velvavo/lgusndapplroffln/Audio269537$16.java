/*
 * Passes a metadata fetch result for one audio item to the activity's showTrackInfo; on a bad-HTML
 * or HTTP error code it stores the returned HTML in the activity's lastBadHtml and ignores all
 * other codes.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269537$16 implements MetadataFetchTask.ResultListener {
    final Audio269537 activity;
    final AudioItem item;
    
    Audio269537$16(final Audio269537 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.activity.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_HTTP:
                this.activity.lastBadHtml = html;
                return;
        }
    }
}
