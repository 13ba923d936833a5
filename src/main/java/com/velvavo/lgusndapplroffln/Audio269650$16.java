package com.velvavo.lgusndapplroffln;

/**
 * Forwards a resolved result for the item this listener was created for.
 */
final class Audio269650$16
    implements MetadataFetchTask.ResultListener
{

    Audio269650$16(Audio269650 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        audio.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store their message, and every other code is ignored.
        switch(i)
        {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    final Audio269650 audio;
    final AudioItem item;
}
