package com.velvavo.lgusndapplroffln;

/**
 * Receives results of a metadata fetch for a single item and passes them on to the owning screen.
 */
final class Audio269649$16 implements MetadataFetchTask.ResultListener
{
    final AudioItem item;
    final Audio269649 audio;

    Audio269649$16(Audio269649 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        audio.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onError(String s1, int i)
    {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s1;
            break;
        }
    }
}
