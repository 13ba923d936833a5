package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio269655 owner;

	TrackInfoErrorRunnable(Audio269655 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the failure toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
