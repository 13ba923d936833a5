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
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio269650.access$5100(audio);
        audio.trackTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The comment is always cleared, because TrackInfo supplies none.
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio269650.access$4900(audio);
        audio.trackInfoReady = true;
        Audio269650.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio269650 audio;
    final AudioItem item;
}
