/*
 * Forwards a metadata result for one item to the owning activity's showTrackInfo. On a bad-HTML or
 * HTTP error it keeps the returned HTML in the owner's lastErrorHtml, and it ignores every other
 * error code.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269473$16 implements MetadataFetchTask.ResultListener{
    final Audio269473 owner;
    final AudioItem item;

    Audio269473$16 (Audio269473 activity, AudioItem audioItem)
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
    public final void onError(String html, int code)
    {
        switch (code) {
        case MetadataFetchTask.ERROR_BAD_HTML:
        case MetadataFetchTask.ERROR_HTTP:
            owner.lastErrorHtml = html;
            break;
        default:
            break;
        }

    }
}
