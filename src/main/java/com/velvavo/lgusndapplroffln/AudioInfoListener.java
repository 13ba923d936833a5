package com.velvavo.lgusndapplroffln;

final class AudioInfoListener implements TrackInfoListener {
    
    final Audio269666 outer;
    
    final AudioItem item;

    AudioInfoListener(Audio269666 activity, AudioItem audioItem) {
      
        outer = activity;
        item = audioItem;
        
    }

    @Override
    public final void onTrackInfo(AudioResult ti) {
        
        // Dialog 3 is removed before dialog 2 is shown with the new data.
        outer.removeDialog(3);
        Audio269666.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null track info gives empty strings, so fillTrackInfo never sees leftover values from
        // an earlier track.
        if(ti != null) {
            
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
            
        }else {
            
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio269666.fillTrackInfo(outer);
        outer.showingTrackInfo = true;
        // Here the flags are updated after showingTrackInfo is set. ShowAudioInfoRunnable updates
        // them before the fields are filled.
        Audio269666.updateTrackInfoFlags(outer);
        outer.showDialog(2);
    }
    
}
