/*
 * Fills the owner's track-info fields, then opens dialog 2 after closing dialog 3 and clearing the
 * pending task and item. Title and description always come from the item. Artist, album and year
 * come from trackInfo, or are empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269473$17 implements TrackInfoListener{
    final Audio269473 owner;
    final AudioItem item;

    Audio269473$17 (Audio269473 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        // The fields are all set before this call so the dialog reads the new values.
        owner.showDialog(2);
    }
}
