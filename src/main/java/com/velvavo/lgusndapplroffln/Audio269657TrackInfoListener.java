package com.velvavo.lgusndapplroffln;

/**
 * Fills the owner's track-info fields from the lookup result, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio269657TrackInfoListener implements TrackInfoListener
{
    final Audio269657 owner;
    final AudioItem item;

    Audio269657TrackInfoListener(Audio269657 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);

        Audio269657.access$5100(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no result, empty strings are used instead of null so the dialog still has text
            // to show.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio269657.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio269657.access$5300(this.owner);

        // Every field is set before showDialog so the dialog shows the new values.
        this.owner.showDialog(2);
    }
}
