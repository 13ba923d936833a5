package com.velvavo.lgusndapplroffln;

final class Audio269650$18
    implements Runnable
{

    Audio269650$18(Audio269650 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    /**
     * Fallback for when no track info is available: shows the same dialog with only the item's
     * title and description. Unlike $17, the pending item is cleared before the fields are set.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio269650 activity;
    final AudioItem item;
}
