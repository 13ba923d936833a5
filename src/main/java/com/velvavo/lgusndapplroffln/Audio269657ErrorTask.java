/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269657ErrorTask implements Runnable
{
    final Audio269657 owner;

    Audio269657ErrorTask(Audio269657 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
