package com.velvavo.lgusndapplroffln;

final class Audio269473$18
    implements Runnable
{

    final Audio269473 owner;
    final AudioItem val$item;

    Audio269473$18(Audio269473 audio269473, AudioItem audioitem)
    {
        owner = audio269473;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description, with every looked-up field
        // blank.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
