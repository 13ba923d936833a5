/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio269512 activity;

	TrackInfoErrorRunnable(final Audio269512 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
