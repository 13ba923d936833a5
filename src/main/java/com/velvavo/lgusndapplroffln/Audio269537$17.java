/*
 * Receives track info for one item, removes dialog 3, clears the current task and pending item,
 * and fills the activity's track info fields before it shows dialog 2. Title and description
 * always come from the item; artist, album and year come from the result, or become empty strings
 * when the result is null.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269537$17 implements TrackInfoListener {
    final Audio269537 activity;
    final AudioItem item;
    
    Audio269537$17(final Audio269537 activity, final AudioItem item){
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final AudioResult trackInfo) {
        this.activity.removeDialog(3);
        this.activity.currentTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
