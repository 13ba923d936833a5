package com.velvavo.lgusndapplroffln;

/**
 * Fills the owner's track info fields and shows dialog 2, after dismissing dialog 3 and ending the
 * lookup.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio269662 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio269662 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.makePlayPauseButtonCanPause();
        owner.showDialog(2);
    }
}
