/*
 * Removes the activity's dialog with id 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final AndromoActivity outer;

	TrackInfoErrorTask(final AndromoActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
