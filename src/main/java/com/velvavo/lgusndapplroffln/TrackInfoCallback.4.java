package com.velvavo.lgusndapplroffln;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio269540 activity;
    final AudioItem item;

    TrackInfoCallback
    (Audio269540 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult info) {
        // Dialog 3 is the progress dialog. It is removed before dialog 2 shows the details.
        activity.removeDialog(3);
        activity.clearProgressDialog();
        activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Called after every field is set, so the text is built from this track's values.
        activity.getTrackInfoText();
        activity.showingTrackInfo = true;
        activity.setInPlayerViewFlipperDisplayedChild();
        activity.showDialog(2);
    }
}
