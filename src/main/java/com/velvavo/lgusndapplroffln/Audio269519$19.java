package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269519$19 implements Runnable
{

	Audio269519$19(Audio269519 audio)
	{
		super();
		audio269519 = audio;
	}

	@Override
	public final void run()
	{
		audio269519.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio269519, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio269519 audio269519;
}
