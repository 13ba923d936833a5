/*
 * Shows track info for one item using only its own title and description, emptying artist, album,
 * year and the other fetched field, and clearing the pending task before swapping dialog 3 for
 * dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269510$18 implements Runnable {
    final Audio269510 owner;
    final AudioItem item;

    Audio269510$18(Audio269510 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
