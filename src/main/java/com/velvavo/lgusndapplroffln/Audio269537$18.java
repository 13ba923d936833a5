/*
 * Shows track info without fetched metadata: it removes dialog 3, clears the current task and
 * pending item, takes title and description from the item, empties artist, album, year and
 * shoutcast, resets the scroll to 0 and shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269537$18 implements Runnable {
    final Audio269537 activity;
    final AudioItem item;
    
    Audio269537$18(final Audio269537 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.pendingTrackItem = null;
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
