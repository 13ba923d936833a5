/*
 * Receives the result of a metadata fetch for one stored item and passes it, with the item, to
 * owner.showTrackInfo.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269657MetadataListener implements MetadataFetchTask.ResultListener
{
    final Audio269657 owner;
    final AudioItem item;

    Audio269657MetadataListener(Audio269657 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int error)
    {
        // For HTTP and bad-HTML errors the returned html is kept in owner.lastBadHtml; every other
        // error code is ignored.
        switch (error)
        {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_BAD_HTML:
            {
                this.owner.lastBadHtml = html;
                break;
            }
        }
    }
}
