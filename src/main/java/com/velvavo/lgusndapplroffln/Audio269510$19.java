/*
 * Dismisses dialog 3 on the owning activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269510$19 implements Runnable {
    final Audio269510 owner;

    Audio269510$19(Audio269510 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
