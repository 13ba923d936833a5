/*
 * Runnable that removes the owner's dialog 3, clears the pending task and item, and fills the
 * owner's track-info fields from the item alone before showing dialog 2.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269657ShowInfoTask implements Runnable
{
    final Audio269657 owner;
    final AudioItem item;

    Audio269657ShowInfoTask(Audio269657 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);

        this.owner.trackInfoTask = null;
        this.owner.pendingTrackItem = null;

        this.owner.trackInfoTitle = this.item.title;
        // Only the item's title and description are known here, so artist, album, year and the
        // shoutcast text are blanked.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position starts at 0 for each newly shown item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
