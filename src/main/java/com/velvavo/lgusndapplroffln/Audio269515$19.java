/*
 * Removes dialog 3 and shows the unable_to_get_track_info text in a long toast, changing no
 * track-info fields.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269515$19 implements Runnable {
    final Audio269515 activity;

    Audio269515$19(Audio269515 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
