/*
 * Fills the owning activity's track-info fields from a fetched result for one item and clears the
 * running task and pending item before swapping dialog 3 for dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269510$17 implements TrackInfoListener {
    final Audio269510 owner;
    final AudioItem item;

    Audio269510$17(Audio269510 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the item's title and description, with artist, album and year
        // set to empty strings.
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
