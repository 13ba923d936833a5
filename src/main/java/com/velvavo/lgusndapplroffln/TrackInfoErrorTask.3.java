/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio269483 outer;

    TrackInfoErrorTask(Audio269483 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
