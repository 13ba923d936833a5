package com.velvavo.lgusndapplroffln;

// Shows the track info dialog with only the item's own title and description
final class TrackInfoFallbackTask implements Runnable 
{
  final Audio269475 audio;
  final AudioItem item;
  
  // Constructor
  TrackInfoFallbackTask(Audio269475 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Close "Please wait" indicator (whether or not it happens to already be closed)
    audio.removeDialog(3);
    // Stop progress indication
    audio.stopRefreshProgress();
    // Refresh track info menu items
    audio.refreshTrackInfoMenu();
    
    // Use empty artist, album, etc. when there is no metadata
    audio.trackInfoTitle = item.title;
    // Empty strings rather than null clear any earlier track's values from the views.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Populate associated views with text
    audio.updateTrackInfoViews();

    // Set before showDialog so state checks made while the dialog opens see it as showing.
    audio.showingTrackInfo = true;
    // Show track info dialog
    audio.showDialog(2);
  }
}
