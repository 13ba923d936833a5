/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269506$19
    implements Runnable
{

    final Audio269506 activity;

    Audio269506$19(Audio269506 activity)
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
