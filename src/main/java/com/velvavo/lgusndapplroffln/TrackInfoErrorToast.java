package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio269646 activity;

	TrackInfoErrorToast(Audio269646 lslike) {
		activity = lslike;
	}

	@Override
	public final void run() {
		// The dialog with id 3 is removed so it does not stay on screen behind the error toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
