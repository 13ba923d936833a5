/*
 * Shows the track dialog for an item with no looked-up details: it removes dialog 3, ends the
 * lookup, fills name and description from the item with artist, album, year and comment blank,
 * then shows dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class ShowUnknownTrackTask implements Runnable {
    final Audio269483 outer;
    final AudioItem item;

    ShowUnknownTrackTask(Audio269483 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackLookup();
        outer.prepareTrackDialog();
        outer.trackName = item.name;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackDetails();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
