package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast in place of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio269662 owner;

    TrackInfoErrorRunnable(Audio269662 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
