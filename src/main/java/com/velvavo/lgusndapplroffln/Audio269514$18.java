/*
 * Opens dialog 2 for an item using only its title and description, blanking every other track-info
 * field. It closes dialog 3 and drops the pending task and in-progress marker first.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269514$18 implements Runnable {
    final Audio269514 activity;
    final AudioItem item;
    
    Audio269514$18(final Audio269514 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTaskRef = null;
        this.activity.gettingTrackInfo = null;
        // These fields end up the same as in the track-info listener's null-result case.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Both the flag and the fields are set before dialog 2 is requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
