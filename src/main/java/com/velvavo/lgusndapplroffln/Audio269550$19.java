package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269550$19 implements Runnable {

	
	final Audio269550 this$0;
	
	Audio269550$19(Audio269550 act) {
		this$0 = act;
	}
	
	/**
	 * Closes dialog 3 and reports the failure with a long toast.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
