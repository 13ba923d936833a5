package com.velvavo.lgusndapplroffln;

final class Audio269650$17
    implements TrackInfoListener
{

    Audio269650$17(Audio269650 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    /**
     * Takes down dialog 3, fills the track fields and then shows dialog 2. With no track info, the
     * text fields are set to empty strings, never null.
     */
    @Override
    public final void onTrackInfo(AudioResult trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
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
        // The comment is always cleared, because AudioResult supplies none.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

    final Audio269650 audio;
    final AudioItem item;
}
