package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio269546 owner;
	
	TrackInfoErrorTask(Audio269546 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only removes dialog 3; track info fields and spinner are left unchanged.
		owner.removeDialog(3);
		// Show an error message
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
