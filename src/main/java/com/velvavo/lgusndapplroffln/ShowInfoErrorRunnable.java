package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a toast that the track info could not be fetched.
 */
final class ShowInfoErrorRunnable implements Runnable {
    
    final Audio269511 parent;

    ShowInfoErrorRunnable(final Audio269511 parent_) {
        this.parent = parent_;
    }

    @Override
    public final void run() {
        parent.removeDialog(3);
        Toast.makeText(
            parent, 
            R.string.unable_to_get_track_info, 
            Toast.LENGTH_LONG).show();
    }

}
