package com.velvavo.lgusndapplroffln;

final class Audio269478$18 implements java.lang.Runnable
{
    Audio269478$18(Audio269478 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    final Audio269478 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio269478.access$5100(this$0);
        Audio269478.access$5300(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio269478.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
