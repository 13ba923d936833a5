/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269478$19 implements java.lang.Runnable
{
    Audio269478$19(Audio269478 activity)
    {
        this.activity = activity;
    }

    final Audio269478 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
