/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269543$19 implements Runnable {
    final Audio269543 activity;

    Audio269543$19(Audio269543 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
