/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

final class Audio269546$19
   implements Runnable
{
   final Audio269546 owner;

   Audio269546$19(Audio269546 activity)
   {
      owner = activity;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
