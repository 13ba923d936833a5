package com.velvavo.lgusndapplroffln;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a toast that no track info could be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
  final Audio269542 owner;

  TrackInfoErrorRunnable(final Audio269542 owner)
  {
    super();

    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
