package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Closes the dialog with id 3 and shows a long toast saying the track info could not be obtained.
 */
final class ShowTrackInfoErrorTask implements Runnable {
	
	final Audio269569 outer;
	
	ShowTrackInfoErrorTask(Audio269569 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();
	}
}
