/*
 * Closes the DIALOG_PROGRESS_ID dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.widget.Toast;

final class Audio218936TrackInfoErrorRunnable implements Runnable
{
	final Audio218936 activity;
	Audio218936TrackInfoErrorRunnable(Audio218936 activity_)
	{
		activity = activity_;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio218936.DIALOG_PROGRESS_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
