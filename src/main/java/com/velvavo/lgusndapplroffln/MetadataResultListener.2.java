package com.velvavo.lgusndapplroffln;

// The metadata fetch task result listener
final class MetadataResultListener implements MetadataFetchTask.ResultListener 
{
  final Audio269475 audio;
  final AudioItem item;
  
  // Constructor
  MetadataResultListener(Audio269475 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioResult metadata)
  {
    // Show the track info on the screen
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String result, int resultCode)
  {
    switch (resultCode)
    {
      // Only codes -3 and -1 keep the response text; any other code leaves lastBadHtml unchanged.
      case -3:
        // Fall through
      case -1:
        // Remember the response for these result codes
        audio.lastBadHtml = result;
        break;
    }
  }
}
