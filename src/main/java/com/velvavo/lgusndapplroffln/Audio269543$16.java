/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem: a result is passed with that item
 * to the activity's showTrackInfo, while an error only keeps the returned page in the activity's
 * lastBadHtml.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269543$16 implements MetadataFetchTask.ResultListener {
    final Audio269543 activity;
    final AudioItem audioItem;

    Audio269543$16(Audio269543 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            // For codes -3 and -1 the page is kept in lastBadHtml; every other code is
            // ignored.
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:
                // Only stored; nothing in this method shows the error.
                activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
