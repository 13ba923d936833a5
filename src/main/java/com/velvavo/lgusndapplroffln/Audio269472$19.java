/*
 * Closes the track info progress dialog and shows a long toast saying track info could not be
 * fetched, leaving the owner's track info fields untouched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269472$19 implements Runnable {
	Audio269472$19(final Audio269472 owner) {
		super();
		this.owner = owner;
	}

	final Audio269472 owner;
	
	@Override
	public final void run() {
		
		// track info progress dialog
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
