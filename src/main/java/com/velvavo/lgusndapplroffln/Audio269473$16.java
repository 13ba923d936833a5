package com.velvavo.lgusndapplroffln;

/**
 * Stores the error text only for codes -1 and -3; other failures, and all successes, leave
 * lastErrorHtml untouched.
 */
final class Audio269473$16 implements MetadataFetchTask.ResultListener{
    final Audio269473 owner;
    final AudioItem val$item;

    Audio269473$16 (Audio269473 audio269473, AudioItem audioitem)
    {
        owner = audio269473;
        val$item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        // Passes the item this listener was created for, not whatever the owner currently shows.
        owner.showTrackInfo(val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i) {
        case -1:
        case -3:
            owner.lastErrorHtml = s;
            break;
        default:
            break;
        }

    }
}
