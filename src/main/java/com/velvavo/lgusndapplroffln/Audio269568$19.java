/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string in its place.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269568$19
  implements Runnable
{
  final Audio269568 outer;

  Audio269568$19(Audio269568 activity)
  {
    this.outer = activity;
  }
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
