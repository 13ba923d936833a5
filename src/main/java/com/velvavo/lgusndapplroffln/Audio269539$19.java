/*
 * Removes dialog 3 and shows a toast that track info could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269539$19 implements Runnable {
	final Audio269539 activity;

	Audio269539$19(Audio269539 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
				.makeText(activity,
						R.string.unable_to_get_track_info, 1).show();
	}
}
