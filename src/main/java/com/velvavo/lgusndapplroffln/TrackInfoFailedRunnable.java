package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable(Audio269482 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio269482 activity;
}
