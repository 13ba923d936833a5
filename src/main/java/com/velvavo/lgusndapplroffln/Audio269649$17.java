/*
 * Applies track info for one item to the owning activity. It removes dialog 3, clears the pending
 * load task and item, fills title, artist, album and year, resets the scroll position, marks info
 * as showing and then opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269649$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio269649 activity;

    Audio269649$17(Audio269649 owner, AudioItem audioItem)
    {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        activity.removeDialog(3);
        activity.infoLoadTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings in place of artist, album and
        // year.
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
        // The shoutcast field is always cleared, and the description always comes from the item,
        // not from the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
