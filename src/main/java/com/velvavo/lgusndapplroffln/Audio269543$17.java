/*
 * Runs when track info arrives for one AudioItem: it removes dialog 3, clears the running task and
 * pending item, copies the item's title and description and the result's fields into the activity,
 * then opens dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269543$17 implements TrackInfoListener {
    final Audio269543 activity;
    final AudioItem audioItem;

    Audio269543$17(Audio269543 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = audioItem.title;
        // On a null result the fields are blanked, so nothing from an earlier track stays in them.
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
        activity.trackInfoDescription = audioItem.description;
        // Reset so each new track opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
