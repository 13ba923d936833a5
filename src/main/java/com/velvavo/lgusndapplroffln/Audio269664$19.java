/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269664$19 implements Runnable {
	final Audio269664 outer;

	Audio269664$19(Audio269664 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
