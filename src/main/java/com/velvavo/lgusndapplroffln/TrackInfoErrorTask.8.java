package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio269660 owner;

	TrackInfoErrorTask(Audio269660 audio269660) {
		owner = audio269660;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
