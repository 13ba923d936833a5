/*
 * Runnable that opens the track-info dialog for the item without fetched metadata. It closes
 * dialog 3, keeps only the item's title and description, and blanks the other trackInfo fields
 * before showing dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269478$18 implements java.lang.Runnable
{
    Audio269478$18(Audio269478 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio269478 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio269478.access$5100(activity);
        // Unlike Audio269478$17, this calls access$5300 before the fields are filled, not after.
        Audio269478.access$5300(activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio269478.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
