/*
 * Opens the track-info dialog 2 for one item with only its title and description. It first closes
 * dialog 3, clears the pending task and item, blanks the other fields and resets the scroll
 * position.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269506$18
    implements Runnable
{

    final Audio269506 activity;
    final AudioItem item;

    Audio269506$18(Audio269506 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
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
}
