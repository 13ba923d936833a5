package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user with a toast that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio269656 outer;

	TrackInfoErrorRunnable(Audio269656 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
