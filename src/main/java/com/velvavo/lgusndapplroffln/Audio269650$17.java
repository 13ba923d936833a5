/*
 * Removes dialog 3 and clears trackInfoTask. It then fills the activity's track-info fields from
 * the result and the item, clears pendingTrackInfoItem and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269650$17
    implements TrackInfoListener
{

    Audio269650$17(Audio269650 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null, while title
        // and description always come from the item.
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
        // The comment is always cleared, because AudioResult supplies none.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }

    final Audio269650 activity;
    final AudioItem item;
}
