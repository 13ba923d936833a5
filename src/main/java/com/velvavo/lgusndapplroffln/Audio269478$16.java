package com.velvavo.lgusndapplroffln;

/**
 * Metadata fetch callback: a successful result goes back to the Audio269478 instance together with
 * the item it was requested for.
 */
final class Audio269478$16 implements MetadataFetchTask.ResultListener
{
    Audio269478$16(Audio269478 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    final Audio269478 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(AudioResult result)
    {
        Audio269478.access$3100(this$0, this.val$item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        // For codes -1 and -3 the returned HTML is kept in lastBadHtml; other error codes are
        // ignored.
        case -1:
        case -3:
            {
                this$0.lastBadHtml = html;
                // no break: fallthrough
            }
        default:
            {
                break;
            }
        }
    }
}
