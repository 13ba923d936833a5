/*
 * Runnable that removes dialog 3 from the owning activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269649$19 implements Runnable
{
    final Audio269649 activity;

    Audio269649$19(Audio269649 owner)
    {
        activity = owner;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
