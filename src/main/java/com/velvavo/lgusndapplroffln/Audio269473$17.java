package com.velvavo.lgusndapplroffln;

final class Audio269473$17 implements TrackInfoListener{
    final Audio269473 owner;
    final AudioItem val$item;

    Audio269473$17 (Audio269473 audio269473, AudioItem audioitem)
    {
        owner = audio269473;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackinfo)
    {
        // Dialog 3 is dismissed first, and the state reset before new values are written, so no
        // fields from an earlier track remain.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = val$item.title;
        // With no track info only the item's own title and description are shown, and the other
        // fields are blank.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The fields are filled and the views updated before the dialog is prepared and shown.
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
