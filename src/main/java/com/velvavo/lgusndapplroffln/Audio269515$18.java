/*
 * Shows dialog 2 for the captured item with only its own title and description, setting artist,
 * album, year and shoutcast empty and scroll to 0, the same values a null result gives in
 * Audio269515$17.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269515$18 implements Runnable {
    final Audio269515 activity;
    final AudioItem item;

    Audio269515$18(Audio269515 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
            
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
