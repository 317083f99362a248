/*
 * Receives a track-info lookup result for one AudioItem and fills the activity's fields: title and
 * description come from the item, and artist, album and year come from the result. It then
 * refreshes the view and opens the track info dialog.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

final class Audio218936TrackInfoListener implements TrackInfoListener
{
	final Audio218936 activity;
	final AudioItem item;
	Audio218936TrackInfoListener(Audio218936 activity_, AudioItem item_)
	{
		activity = activity_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(Audio218936.DIALOG_PROGRESS_ID);

		activity.resetTrackInfo();

		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the three lookup fields blank.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.updateTrackInfo();

		activity.showingTrackInfo = true;

		activity.updateSeekBar();
		activity.showDialog(Audio218936.TRACK_INFO_DIALOG_ID);
	}
}
