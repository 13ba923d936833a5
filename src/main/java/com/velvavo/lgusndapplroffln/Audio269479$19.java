/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269479$19 implements Runnable {
	
	final Audio269479 outer;
	
	Audio269479$19(Audio269479 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
