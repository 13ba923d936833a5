/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269538$19 implements Runnable {
	final Audio269538 activity;

	Audio269538$19(Audio269538 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
