package com.velvavo.lgusndapplroffln;

final class Audio269478$17 implements TrackInfoListener
{
    Audio269478$17(Audio269478 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    final Audio269478 this$0;
    final AudioItem val$item;

    /**
     * Runs when track info arrives. Dialog 3 is dismissed and dialog 2 is shown with the item's
     * title and description.
     */
    @Override
    public final void onTrackInfo(AudioResult info)
    {
        this$0.removeDialog(3);
        Audio269478.access$5100(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        // With no info, artist, album and year are set to empty strings so that fields from an
        // earlier track are not shown.
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio269478.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio269478.access$5300(this$0);
        this$0.showDialog(2);
    }
}
