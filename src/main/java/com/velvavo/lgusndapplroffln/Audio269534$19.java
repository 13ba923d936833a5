/*
 * Runs on the activity to remove dialog 3 and show a long toast saying that the track info could
 * not be obtained.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269534$19 implements Runnable {
   final Audio269534 activity;

   Audio269534$19(Audio269534 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
