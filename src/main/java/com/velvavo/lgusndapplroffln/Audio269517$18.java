/*
 * Opens the same track-info dialog without fetched data: it clears the task and the pending item,
 * keeps only the item's title and description, blanks artist, album, year and shoutcast, resets
 * scrolling, and shows dialog 2 after removing dialog 3.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269517$18 implements Runnable {
    final Audio269517 outer;
    final AudioItem item;

    Audio269517$18(Audio269517 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.pendingTrackInfoItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
    }
}
