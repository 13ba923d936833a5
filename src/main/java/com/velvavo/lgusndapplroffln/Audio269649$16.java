/*
 * Result listener for one metadata fetch, bound to an activity and an item. A result is passed on
 * to showTrackInfo. On HTTP or bad-HTML errors the raw html is kept in the activity's lastBadHtml,
 * and any other error code is ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269649$16 implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio269649 activity;

    Audio269649$16(Audio269649 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        default:
            return;

        case MetadataFetchTask.ERROR_HTTP: 
        case MetadataFetchTask.ERROR_BAD_HTML: 
            activity.lastBadHtml = html;
            break;
        }
    }
}
