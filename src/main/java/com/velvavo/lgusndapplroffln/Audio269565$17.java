/*
 * Fills the activity's track-info fields for one item and then shows dialog 2, after removing
 * dialog 3 and clearing trackInfoTask and gettingTrackInfoItem. Title and description always come
 * from the item itself.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269565$17 implements TrackInfoListener {
    final Audio269565 activity;
    final AudioItem item;

    Audio269565$17(Audio269565 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        this.activity.removeDialog(3);

        this.activity.trackInfoTask = null;

        this.activity.trackInfoTitle = this.item.title;
        // With null trackInfo, artist, album and year become empty strings; the shoutcast field is
        // always blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;

            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";

            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;

        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
