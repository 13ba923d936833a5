package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio269540 activity;

    ShowTrackInfoErrorRunnable
    (Audio269540 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration value of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
