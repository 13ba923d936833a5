/*
 * Fills the activity's track-info fields when info for one item arrives, removes dialog 3 and then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the result, or become empty strings when it is null. The scroll position is reset to 0 and
 * the task and pending-item references are cleared.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269517$17 implements TrackInfoListener {
    final Audio269517 outer;
    final AudioItem item;

    Audio269517$17(Audio269517 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult info) {
            outer.removeDialog(3);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingTrackInfoItem = null;
            outer.showDialog(2);
    }
}
