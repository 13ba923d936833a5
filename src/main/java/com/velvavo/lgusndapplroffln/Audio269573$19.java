/*
 * Closes dialog 3 and shows a long toast about failed track info, without touching any track-info
 * fields.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269573$19
  implements Runnable
{
  //--------------------------------------------------------------
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);

    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio269573 activity;

  //--------------------------------------------------------------
  Audio269573$19(Audio269573 activity)
  {
    this.activity = activity;
  }
}
