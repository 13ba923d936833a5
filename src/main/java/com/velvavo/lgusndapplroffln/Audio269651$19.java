/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269651$19 implements Runnable {

	Audio269651$19(Audio269651 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio269651.GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio269651 activity;
}
