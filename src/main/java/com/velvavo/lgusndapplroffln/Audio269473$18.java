/*
 * Shows the track-info dialog with no fetched data: it closes dialog 3, clears the task and
 * pending item, takes title and description from the item, leaves artist, album, year and
 * shoutcast empty, resets scrolling to zero and opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269473$18
    implements Runnable
{

    final Audio269473 owner;
    final AudioItem item;

    Audio269473$18(Audio269473 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
