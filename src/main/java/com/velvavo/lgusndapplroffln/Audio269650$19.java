/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; it holds only
 * the activity and no item.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269650$19
    implements Runnable
{

    Audio269650$19(Audio269650 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio269650 activity;
}
