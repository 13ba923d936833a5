package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269654$19
  implements Runnable
{
  final Audio269654 this$0;

  Audio269654$19(Audio269654 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
