/*
 * Dismisses the activity's dialog with id 3 and then shows a long toast reporting that track info
 * could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AndromoActivity audio;
	TrackInfoErrorRunnable(final AndromoActivity audio) { 
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, 
			com.velvavo.lgusndapplroffln.R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();				
	}
}
