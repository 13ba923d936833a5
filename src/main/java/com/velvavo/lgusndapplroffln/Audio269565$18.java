package com.velvavo.lgusndapplroffln;

/**
 * Fallback when no track info exists: shows dialog 2 with only the item's title and description
 * and blanks the other fields.
 */
final class Audio269565$18 implements Runnable {
    final Audio269565 this$0;
    final AudioItem val$item;

    Audio269565$18(Audio269565 Audio269565, AudioItem audioItem) {
        this.this$0 = Audio269565;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        this.this$0.trackInfoTask = null;
        // Orientation is locked while the dialog is up, likely so a rotation does not rebuild the
        // dialog and lose the fields set here.
        this.this$0.gettingTrackInfoItem = null;

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
