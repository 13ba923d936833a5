/*
 * Removes dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio269552 owner;
	
	TrackInfoErrorTask(Audio269552 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() { 
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
