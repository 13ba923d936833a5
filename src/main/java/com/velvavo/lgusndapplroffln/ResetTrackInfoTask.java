package com.velvavo.lgusndapplroffln;

final class ResetTrackInfoTask implements Runnable
{
    private final Audio269484 owner;
    private final AudioItem item;
    
    ResetTrackInfoTask(
            Audio269484 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Shows the track info dialog with only the item's own title and description, leaving the
     * other fields empty.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(
                3);

        Audio269484.clearTrackInfoState(
                this.owner);
        // Unlike AudioTrackInfoCallback, this prepares the dialog before the fields are filled in
        // and the views are updated.
        Audio269484.prepareTrackInfoDialog(
                this.owner);

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio269484.updateTrackInfoViews(
                this.owner);

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(
                2);
    }
}
