/*
 * Handles track info arriving for one item. It closes dialog 3 and clears the pending task
 * reference and the in-progress marker. Then it fills the activity's track-info fields from the
 * item and the result, and opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269514$17 implements TrackInfoListener {
    final Audio269514 activity;
    final AudioItem item;
    
    Audio269514$17(final Audio269514 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final AudioResult trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTaskRef = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, but with empty artist, album and year instead of
        // values from an earlier item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each item shown.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfo = null;
        this.activity.showDialog(2);
    }
}
