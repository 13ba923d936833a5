package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Audio269648$19 reports that the track info could not be retrieved
 */
final class Audio269648$19 implements Runnable {
	final Audio269648 activity;
	
	Audio269648$19(Audio269648 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed here too, so it does not stay on screen after a failed lookup.
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
	
}
