package com.velvavo.lgusndapplroffln;

/**
 * Fills in the track info fields for an item and opens dialog 2, which replaces dialog 3.
 */
final class Audio269649$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio269649 audio;

    Audio269649$17(Audio269649 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackinfo)
    {
        audio.removeDialog(3);
        audio.infoLoadTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are set to empty strings so nothing from an
        // earlier track is shown.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before the helper call and showDialog, so both run with the flag already true.
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
