/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message on the
 * activity.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269481$19 implements Runnable
{
	final Audio269481 owner;

	Audio269481$19(Audio269481 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
