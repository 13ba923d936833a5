package com.velvavo.lgusndapplroffln;

final class Audio269650$18
    implements Runnable
{

    Audio269650$18(Audio269650 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    /**
     * Fallback for when no track info is available: shows the same dialog with only the item's
     * title and description. Unlike $17, the pending item is cleared before the fields are set.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio269650 audio;
    final AudioItem item;
}
