package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    private final Audio269484 owner;
    
    TrackInfoErrorTask(
            Audio269484 owner)
    {
        this.owner = owner;
    }
    
    /**
     * Closes dialog 3 and shows a long toast in its place, leaving the existing track info
     * unchanged.
     */
    @Override
    public final void run()
    {
        this.owner.removeDialog(
                3);

        Toast toast = Toast.makeText(
                this.owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
