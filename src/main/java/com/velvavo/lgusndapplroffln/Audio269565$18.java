/*
 * Fills the track-info fields from the item alone, with artist, album, year and shoutcast all
 * empty. Before showing dialog 2 it removes dialog 3, clears trackInfoTask and
 * gettingTrackInfoItem, and resets the scroll position to 0.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269565$18 implements Runnable {
    final Audio269565 activity;
    final AudioItem item;

    Audio269565$18(Audio269565 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
