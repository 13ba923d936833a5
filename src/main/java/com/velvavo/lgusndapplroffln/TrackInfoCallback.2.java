package com.velvavo.lgusndapplroffln;

/**
 * Fills the parent's track-info fields and shows dialog 2. A null AudioResult leaves the artist,
 * album and year blank.
 */
final class TrackInfoCallback implements TrackInfoListener {
    
    final Audio269511 parent;
    final AudioItem item;
    
    TrackInfoCallback(final Audio269511 parent_, final AudioItem item_) {
        this.parent = parent_;
        this.item = item_;
    }
    
    @Override
    public final void onTrackInfo(AudioResult track_info) {
        // Dialog 3 is removed before dialog 2 opens, so the two never show at once.
        parent.removeDialog(3);
        Audio269511.stopRefreshAnimation(parent);
        parent.trackInfoTitle = item.title;
        if (track_info != null) {
            parent.trackInfoArtist = track_info.artist;
            parent.trackInfoAlbum = track_info.album;
            parent.trackInfoYear = track_info.year;
        } else {
            parent.trackInfoArtist = "";
            parent.trackInfoAlbum = "";
            parent.trackInfoYear = "";
        }
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        Audio269511.prepareTrackInfoFields(parent);
        parent.showingTrackInfo = true;
        // The old info dialog is dismissed after the fields are prepared, so showDialog(2) builds
        // it from the new values.
        Audio269511.dismissTrackInfoDialog(parent);
        parent.showDialog(2);
    }

}
