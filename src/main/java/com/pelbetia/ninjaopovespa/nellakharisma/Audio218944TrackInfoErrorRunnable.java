/*
 * Ends a track-info request on the Audio218944 screen in failure: dialog 3 is removed and the
 * unable_to_get_track_info string is shown in a long toast.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.widget.Toast;

final class Audio218944TrackInfoErrorRunnable
  implements Runnable
{
  final Audio218944 activity;

  Audio218944TrackInfoErrorRunnable(Audio218944 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 goes first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
