package com.velvavo.lgusndapplroffln;

final class ShowAudioInfoRunnable implements Runnable {
    
    final Audio269666 outer;
    
    final AudioItem item;

    ShowAudioInfoRunnable(Audio269666 activity, AudioItem audioItem) {
       
        outer = activity;
        item = audioItem;
        
    }

    @Override
    public final void run() {
       
        // This shows only the item's own title and description, with every other field blank.
        outer.removeDialog(3);
        Audio269666.resetTrackInfo(outer);
        Audio269666.updateTrackInfoFlags(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio269666.fillTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        
    }
    
}
