/*
 * Fills the activity's track-info fields when a lookup finishes, then removes dialog 3 and shows
 * dialog 2, clearing the loader and pending item. Title and description always come from the
 * captured item, the shoutcast field is emptied and scrolling starts at 0.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269515$17 implements TrackInfoListener {
    final Audio269515 activity;
    final AudioItem item;

    Audio269515$17(Audio269515 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
            
    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
