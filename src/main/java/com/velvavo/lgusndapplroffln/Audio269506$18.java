package com.velvavo.lgusndapplroffln;

/**
 * Fallback that shows dialog 2 with only the title and description of the item, with the other
 * fields blanked.
 */
final class Audio269506$18
    implements Runnable
{

    final Audio269506 this$0;
    final AudioItem val$item;

    Audio269506$18(Audio269506 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
