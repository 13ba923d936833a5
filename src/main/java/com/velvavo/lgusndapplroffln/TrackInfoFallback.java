package com.velvavo.lgusndapplroffln;

final class TrackInfoFallback implements Runnable {
    final Audio269540 activity;
    final AudioItem item;

    TrackInfoFallback
    (Audio269540 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: it shows the same dialog as TrackInfoCallback with
        // only title and description filled in.
        activity.removeDialog(3);
        activity.clearProgressDialog();
        activity.setInPlayerViewFlipperDisplayedChild();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.getTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
