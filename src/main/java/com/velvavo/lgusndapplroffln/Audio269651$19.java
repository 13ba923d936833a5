package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio269651$19 implements Runnable {

	Audio269651$19(Audio269651 audioactivity1) {
		this$0 = audioactivity1;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio269651 this$0;
}
