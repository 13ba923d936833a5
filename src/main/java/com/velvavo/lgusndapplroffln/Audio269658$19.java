/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269658$19
	implements Runnable
{
	final Audio269658 activity;

	Audio269658$19(Audio269658 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
