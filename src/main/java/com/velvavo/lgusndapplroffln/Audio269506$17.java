package com.velvavo.lgusndapplroffln;

/**
 * Fills the track info fields for the item and replaces dialog 3 with dialog 2.
 */
final class Audio269506$17
    implements TrackInfoListener
{

    final Audio269506 this$0;
    final AudioItem val$item;

    Audio269506$17(Audio269506 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year are blanked so values from a previous track
        // are not shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always blanked; this path has no Shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before the dialog is shown so code run on dialog creation sees the track info state.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
