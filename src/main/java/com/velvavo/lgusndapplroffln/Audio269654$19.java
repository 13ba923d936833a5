/*
 * Removes the dialog with id 3 and shows a long toast with the unable_to_get_track_info string on
 * the activity.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269654$19
  implements Runnable
{
  final Audio269654 activity;

  Audio269654$19(Audio269654 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
