package com.velvavo.lgusndapplroffln;

/**
 * Fallback that opens the track info dialog with only the item's own title and description,
 * leaving the other fields blank.
 */
final class Audio269517$18 implements Runnable {
    final Audio269517 outer;
    final AudioItem item;

    Audio269517$18(Audio269517 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);
            Audio269517.hideLoadingIndicator(outer);
            // Here the view is reset before the text is filled in, while Audio269517$17 resets it
            // after.
            Audio269517.resetTrackInfoView(outer);
            outer.trackTitle = item.title;
            outer.artist = "";
            outer.album = "";
            outer.year = "";
            outer.shoutcast = "";
            outer.description = item.description;
            Audio269517.updateTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
    }
}
