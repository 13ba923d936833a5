package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
	final Audio269547 outer;
	
	TrackInfoErrorRunnable(Audio269547 audio_act) {
		outer = audio_act;
	}
  
  @Override
  public final void run()
  {
	  // Dismisses dialog 3 before the failure toast is shown.
	  outer.removeDialog(3);
	  Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
