package com.velvavo.lgusndapplroffln;

final class TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio269520 audio;

    TrackInfoCallback(Audio269520 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the track-info fields from the looked-up info, then swaps dialog 3 for dialog 2.
     */
    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        audio.removeDialog(3);
        Audio269520.access$5100(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // With no info, the fields are cleared so values from the previous track are not
            // shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio269520.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio269520.access$5300(audio);
        audio.showDialog(2);
    }
}
