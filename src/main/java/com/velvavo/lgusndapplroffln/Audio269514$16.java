/*
 * Passes the metadata fetched for one audio item to the activity's showTrackInfo. On an HTTP or
 * bad-HTML error it keeps the returned content in the activity's lastBadHtml.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269514$16 implements MetadataFetchTask.ResultListener {
    final Audio269514 activity;
    final AudioItem item;
    
    Audio269514$16(final Audio269514 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.activity.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String content, final int code) {
        // Only these two codes store the content. Any other code falls through, leaving
        // lastBadHtml unchanged.
        switch (code) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML: {
                this.activity.lastBadHtml = content;
                break;
            }
        }
    }
}
