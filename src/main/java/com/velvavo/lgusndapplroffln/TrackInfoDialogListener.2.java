package com.velvavo.lgusndapplroffln;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoDialogListener implements TrackInfoListener
{
    TrackInfoDialogListener(Audio269482 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo)
    {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of null, so the fields still
        // update.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio269482 activity;
    final AudioItem item;
}
