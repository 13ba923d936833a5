/*
 * Track-info listener that closes dialog 3, fills the activity's trackInfo fields from the item
 * and the fetched result, then shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269478$17 implements TrackInfoListener
{
    Audio269478$17(Audio269478 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio269478 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(AudioResult info)
    {
        activity.removeDialog(3);
        Audio269478.access$5100(activity);
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, whether or not a result arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio269478.access$4900(activity);
        activity.showingTrackInfo = true;
        Audio269478.access$5300(activity);
        activity.showDialog(2);
    }
}
