package com.velvavo.lgusndapplroffln;

/**
 * Shows the track info dialog using only the item's own title and description, clearing every
 * field that comes from a lookup.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio269662 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio269662 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.makePlayPauseButtonCanPause();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
