package com.velvavo.lgusndapplroffln;

final class Audio269514$18 implements Runnable {
    final /* synthetic */ Audio269514 this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audio269514$18(final Audio269514 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTaskRef = null;
        this.this$0.gettingTrackInfo = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), matching the order used when lookup data is present.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
