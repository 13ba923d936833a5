package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269534$19 implements Runnable {
   final Audio269534 audio;

   Audio269534$19(Audio269534 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // The value 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
