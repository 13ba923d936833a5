/*
 * Runnable fallback that opens the track info dialog for one item using only its title and
 * description. It leaves artist, album, year and shoutcast empty, and clears the pending task and
 * item as the listener path does.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269649$18 implements Runnable
{
    final AudioItem item;
    final Audio269649 activity;

    Audio269649$18(Audio269649 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoLoadTask = null;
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
}
