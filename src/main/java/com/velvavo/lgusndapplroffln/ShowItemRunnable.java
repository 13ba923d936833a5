package com.velvavo.lgusndapplroffln;

/**
 * Shows the info for a plain item with no looked-up metadata. Only the title and description come
 * from the item.
 */
final class ShowItemRunnable implements Runnable {
    
    final Audio269511 parent;
    final AudioItem item;
    
    ShowItemRunnable(final Audio269511 parent_, final AudioItem item_) {
        this.parent = parent_;
        this.item = item_;
    }

    @Override
    public final void run() {
        parent.removeDialog(3);
        Audio269511.stopRefreshAnimation(parent);
        Audio269511.dismissTrackInfoDialog(parent);
        parent.trackInfoTitle = item.title;
        parent.trackInfoArtist = "";
        parent.trackInfoAlbum = "";
        parent.trackInfoYear = "";
        parent.trackInfoShoutcast = "";
        parent.trackInfoDescription = item.description;
        Audio269511.prepareTrackInfoFields(parent);
        parent.showingTrackInfo = true;
        parent.showDialog(2);
    }

}
