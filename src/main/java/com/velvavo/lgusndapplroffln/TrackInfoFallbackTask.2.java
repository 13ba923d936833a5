package com.velvavo.lgusndapplroffln;

/**
 * Shows track info using only the item's own title and description, with all looked-up fields
 * cleared.
 */
final class TrackInfoFallbackTask implements Runnable {

    final AudioItem item;
    final Audio269520 audio;

    TrackInfoFallbackTask(Audio269520 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio269520.access$5100(audio);
        Audio269520.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio269520.access$4900(audio);
        audio.showingTrackInfo = true;
        // Fields must be set before showDialog(2) so the dialog is built from this item.
        audio.showDialog(2);
    }
}
