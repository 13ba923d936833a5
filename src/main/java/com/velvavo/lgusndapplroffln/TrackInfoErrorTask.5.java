/*
 * Runnable that, when run, calls removeDialog(3) on the held Audio269520 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio269520 audio;

    TrackInfoErrorTask(Audio269520 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
