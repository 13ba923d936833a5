/*
 * Passes a metadata fetch result for one audio item to its activity: a result is shown as track
 * info, and only bad-HTML or HTTP errors keep their HTML.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269510$16 implements MetadataFetchTask.ResultListener {
    final Audio269510 owner;
    final AudioItem item;

    Audio269510$16(Audio269510 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        owner.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other error code is dropped without changing the activity.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_HTTP:
                owner.lastErrorHtml = html;
                return;
        }
    }
}
