/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269565$19 implements Runnable {
    final Audio269565 activity;

    Audio269565$19(Audio269565 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
