package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio269645	owner;

	TrackInfoErrorRunnable(final Audio269645 owner)
	{
		this.owner = owner;
	}

	@Override
  public final void run()
  {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
