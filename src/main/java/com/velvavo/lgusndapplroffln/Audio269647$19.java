/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269647$19 implements Runnable {
	final Audio269647 owner;

	Audio269647$19(Audio269647 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
