/*
 * Receives track info for one item. It closes dialog 3, clears the pending task and item, fills
 * the activity's track-info fields and opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269506$17
    implements TrackInfoListener
{

    final Audio269506 activity;
    final AudioItem item;

    Audio269506$17(Audio269506 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so the dialog still shows the item's
        // title and description.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
