/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269663$19
	implements Runnable
{
	final Audio269663 outer;

	Audio269663$19(Audio269663 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
