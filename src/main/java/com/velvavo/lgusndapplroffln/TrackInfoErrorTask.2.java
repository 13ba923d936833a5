package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

// Shows an error when track info could not be fetched
final class TrackInfoErrorTask implements Runnable 
{
  final Audio269475 audio;
  
  // Constructor
  TrackInfoErrorTask(Audio269475 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Removing dialog 3 is harmless if it is already closed, so this can run after another
    // callback has closed it.
    audio.removeDialog(3);
    // Tell the user the track info could not be fetched
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
