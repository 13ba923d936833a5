package com.velvavo.lgusndapplroffln;

final class Audio269514$17 implements TrackInfoListener {
    final /* synthetic */ Audio269514 this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audio269514$17(final Audio269514 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final AudioResult trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTaskRef = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, since this path has no stream data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so the dialog is built in track-info mode.
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfo = null;
        this.this$0.showDialog(2);
    }
}
