/*
 * Passes a fetched result to the activity's showTrackInfo along with the item it was created for.
 * On an ERROR_HTTP or ERROR_BAD_HTML error it keeps the returned html in lastBadHtml, and it drops
 * other error codes.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269650$16
    implements MetadataFetchTask.ResultListener
{

    Audio269650$16(Audio269650 activity, AudioItem audioItem)
    {
        this.activity = activity;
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
        switch(code)
        {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:
                activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    final Audio269650 activity;
    final AudioItem item;
}
