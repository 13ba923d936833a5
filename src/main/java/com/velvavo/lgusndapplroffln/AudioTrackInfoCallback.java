package com.velvavo.lgusndapplroffln;

final class AudioTrackInfoCallback implements TrackInfoListener
{
    private final Audio269484 owner;
    private final AudioItem item;

    AudioTrackInfoCallback(
            Audio269484 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with the track info dialog 2. When info is null, the artist, album and
     * year are blanked so values from an earlier track do not show.
     */
    @Override
    public final void onTrackInfo(
            AudioResult info)
    {
        this.owner.removeDialog(
                3);

        // The state is cleared before the fields are filled in, so nothing from the previous track
        // is left over.
        Audio269484.clearTrackInfoState(
                this.owner);

        this.owner.trackInfoTitle = this.item.title;

        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio269484.updateTrackInfoViews(
                this.owner);

        this.owner.showingTrackInfo = true;
        Audio269484.prepareTrackInfoDialog(
                this.owner);
        this.owner.showDialog(
                2);
    }
}
