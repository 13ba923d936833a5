/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269550$19 implements Runnable {

	
	final Audio269550 activity;
	
	Audio269550$19(Audio269550 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
