/*
 * Refreshes the activity's track-info fields from an AudioItem alone and opens the track info
 * dialog, leaving artist, album, year and the shoutcast field empty.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

final class Audio218936ShowTrackInfoRunnable implements Runnable
{
	final Audio218936 activity;
	final AudioItem item;
	Audio218936ShowTrackInfoRunnable(Audio218936 activity_, AudioItem item_)
	{
		activity = activity_;
		item = item_;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio218936.DIALOG_PROGRESS_ID);

		activity.resetTrackInfo();
		activity.updateSeekBar();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Called after every field is assigned, so the refresh sees the new title and description
		// instead of what resetTrackInfo left.
		activity.updateTrackInfo();

		activity.showingTrackInfo = true;

		activity.showDialog(Audio218936.TRACK_INFO_DIALOG_ID);
	}
}
