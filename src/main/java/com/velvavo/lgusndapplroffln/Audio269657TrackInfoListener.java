/*
 * Listener that removes the owner's dialog 3, clears the pending task and item, and fills the
 * owner's track-info fields from the item plus the fetched result before showing dialog 2.
 */
package com.velvavo.lgusndapplroffln;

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
    public final void onTrackInfo(AudioResult trackInfo)
    {
        this.owner.removeDialog(3);

        this.owner.trackInfoTask = null;

        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year are left blank, as in
        // Audio269657ShowInfoTask.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast text is always blanked here, even when a result arrives.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;

        this.owner.showDialog(2);
    }
}
