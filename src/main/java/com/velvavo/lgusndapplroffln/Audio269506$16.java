/*
 * Handles the outcome of a metadata fetch for one item: a result goes to the activity's Shoutcast
 * track-info display, while HTTP and bad-HTML errors save their message in lastBadHtml and other
 * error codes are ignored.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269506$16
    implements MetadataFetchTask.ResultListener
{

    final Audio269506 activity;
    final AudioItem item;

    Audio269506$16(Audio269506 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        activity.showShoutcastTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        switch (code)
        {
        case MetadataFetchTask.ERROR_HTTP:
        case MetadataFetchTask.ERROR_BAD_HTML:
            activity.lastBadHtml = message;
            break;

        default:
            break;
        }
    }
}
