package com.velvavo.lgusndapplroffln;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio269649$18 implements Runnable
{
    final AudioItem item;
    final Audio269649 audio;

    Audio269649$18(Audio269649 owner, AudioItem audioitem)
    {
        audio = owner;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 opens, and the other fields are cleared so nothing
        // stale is shown.
        audio.removeDialog(3);
        audio.infoLoadTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
