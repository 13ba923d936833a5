/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269653$19 implements Runnable
{
	final Audio269653 owner;
	
	Audio269653$19( Audio269653 activity )
	{
		this.owner = activity;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
