package com.velvavo.lgusndapplroffln;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio269517$17 implements TrackInfoListener {
    final Audio269517 outer;
    final AudioItem item;

    Audio269517$17(Audio269517 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);
            Audio269517.hideLoadingIndicator(outer);
            outer.trackTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blank instead of
            // stale values from an earlier track.
            if (info != null) {
                outer.artist = info.artist;
                outer.album = info.album;
                outer.year = info.year;
            }
            else {
                outer.artist = "";
                outer.album = "";
                outer.year = "";
            }
            // Always cleared because this path has no shoutcast data.
            outer.shoutcast = "";
            outer.description = item.description;
            Audio269517.updateTrackInfoText(outer);
            outer.showingTrackInfo = true;
            Audio269517.resetTrackInfoView(outer);
            outer.showDialog(2);
    }
}
