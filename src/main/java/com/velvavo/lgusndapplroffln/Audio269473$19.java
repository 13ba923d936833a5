/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269473$19
    implements Runnable
{

    final Audio269473 owner;

    Audio269473$19(Audio269473 activity)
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
