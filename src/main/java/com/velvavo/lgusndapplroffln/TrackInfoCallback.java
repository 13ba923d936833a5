/*
 * Fills the track details for one item from a lookup result and shows dialog 2 after removing
 * dialog 3 and ending the lookup. Name and description come from the item; artist, album and year
 * come from trackInfo, or become empty strings when it is null.
 */
package com.velvavo.lgusndapplroffln;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio269483 outer;
    final AudioItem item;

    TrackInfoCallback(Audio269483 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        outer.removeDialog(3);
        outer.finishTrackLookup();
        outer.trackName = item.name;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackDetails();
        outer.trackInfoShown = true;
        outer.prepareTrackDialog();
        outer.showDialog(2);
    }
}
