/*
 * Dismisses the dialog with id 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269477$19 implements Runnable {

	final Audio269477 activity;

	Audio269477$19(Audio269477 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
