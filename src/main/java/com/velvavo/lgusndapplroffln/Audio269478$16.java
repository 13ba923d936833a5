/*
 * Result listener that passes the activity, the item and a metadata result to
 * Audio269478.access$3100. On a bad-HTML or HTTP error it keeps the returned HTML in the
 * activity's lastBadHtml.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269478$16 implements MetadataFetchTask.ResultListener
{
    Audio269478$16(Audio269478 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio269478 activity;
    final AudioItem item;

    @Override
    public final void onResult(AudioResult result)
    {
        Audio269478.access$3100(activity, this.item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_HTML:
        case MetadataFetchTask.ERROR_HTTP:
            {
                activity.lastBadHtml = html;
                // no break: fallthrough
            }
        default:
            {
                break;
            }
        }
    }
}
