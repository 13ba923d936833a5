/*
 * Shows dialog 2 for one AudioItem with no fetched info: it removes dialog 3, clears the task and
 * pending item, keeps the item's title and description, and blanks artist, album, year and
 * shoutcast.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269543$18 implements Runnable {
    final Audio269543 activity;
    final AudioItem audioItem;

    Audio269543$18(Audio269543 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
