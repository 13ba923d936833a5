/*
 * Receives the metadata lookup for one item: a result goes to the activity's showTrackInfo
 * together with that item. An HTTP or bad-HTML error keeps the returned html in lastBadHtml.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269565$16 implements MetadataFetchTask.ResultListener {
    final Audio269565 activity;
    final AudioItem item;

    Audio269565$16(Audio269565 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorType) {
        switch (errorType) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:
                this.activity.lastBadHtml = html;
                return;
            // A no-answer error and any other error type are ignored.
            case MetadataFetchTask.ERROR_NO_ANSWER:
            default:
                return;
        }
    }
}
