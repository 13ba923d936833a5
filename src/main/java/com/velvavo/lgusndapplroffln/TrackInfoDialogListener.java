package com.velvavo.lgusndapplroffln;

// Callback that shows the fetched track info
final class TrackInfoDialogListener implements TrackInfoListener 
{
  final Audio269475 audio;
  final AudioItem item;
  
  // Constructor
  TrackInfoDialogListener(Audio269475 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(AudioResult trackInfo)
  {
    // Close waiting dialog
    audio.removeDialog(3);
    // Stop progress indication
    audio.stopRefreshProgress();
    
    // Prepare window to show track info
    audio.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with empty artist, album and year in place of
    // fetched values.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Always cleared here, so a value from an earlier track is not shown.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    
    audio.updateTrackInfoViews();
    // Set after the views are filled and before the menu refresh, so the menu reflects the dialog
    // that is about to open.
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoMenu();
    
    // Show track info dialog
    audio.showDialog(2);
  }
}
