/*
 * Removes dialog 3 on the parent and shows a long toast saying the track info could not be
 * fetched.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import android.widget.Toast;

final class ShowUnableToLoadRunnable implements Runnable
{
	final Audio218946 parent;

	ShowUnableToLoadRunnable(Audio218946 parent)
	{
		this.parent = parent;
	}

	@Override
	public final void run()
	{
		parent.removeDialog(3);

	    Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
