/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track-info fields unchanged.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269517$19 implements Runnable {
    final Audio269517 outer;

    Audio269517$19(Audio269517 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
