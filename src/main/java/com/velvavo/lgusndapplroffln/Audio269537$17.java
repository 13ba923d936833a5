package com.velvavo.lgusndapplroffln;

final class Audio269537$17 implements TrackInfoListener {
    final /* synthetic */ Audio269537 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio269537$17(final Audio269537 this$0, final AudioItem val$item){
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final AudioResult trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.currentTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, the fields are cleared so values from a previously shown track are
        // not displayed.
        if(trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog so the dialog is built with the flag already true.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}
