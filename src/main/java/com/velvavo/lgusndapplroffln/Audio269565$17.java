package com.velvavo.lgusndapplroffln;

/**
 * Fills the track info fields from the fetched info, with empty strings when the info is null,
 * then opens dialog 2.
 */
final class Audio269565$17 implements TrackInfoListener {
    final Audio269565 this$0;
    final AudioItem val$item;

    Audio269565$17(Audio269565 Audio269565, AudioItem audioItem) {
        this.this$0 = Audio269565;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        // Dialog 3 and the loading dialog are closed before dialog 2 opens, so the two are never
        // shown together.
        this.this$0.removeDialog(3);

        this.this$0.trackInfoTask = null;

        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;

            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";

            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;

        this.this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog, so the dialog's creation code already sees track info
        // as showing.
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
