package com.velvavo.lgusndapplroffln;

/**
 * Shows the track info dialog with only the item's title and description, and clears every
 * looked-up field.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    ShowTrackInfoRunnable(Audio269482 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the lookup is stopped first, so a late lookup result cannot
        // replace what this shows.
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio269482 activity;
    final AudioItem item;
}
