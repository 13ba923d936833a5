/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's pending task and track-info fields unchanged.
 */
package com.velvavo.lgusndapplroffln;

final class Audio269470$19
	implements java.lang.Runnable {

	final com.velvavo.lgusndapplroffln.Audio269470 activity;

	Audio269470$19(com.velvavo.lgusndapplroffln.Audio269470 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		android.widget.Toast.makeText(
				activity, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}

}
