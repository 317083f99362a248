/*
 * Applies a TrackInfo result to the parent. It removes dialog 3, clears the pending request, fills
 * the title and description from the item and the artist, album and year from trackInfo, then
 * refreshes views and controls before showing dialog 2.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio218946 parent;
	final AudioItem item;

	TrackInfoLoadListener(Audio218946 parent, AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		parent.removeDialog(3);
		parent.clearPendingTrackInfo();

		parent.trackInfoTitle = item.title;
		// A null trackInfo blanks the artist, album and year, so no values from a previous track
		// remain.
		if (trackInfo != null)
		{
			parent.trackInfoArtist = trackInfo.artist;
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;
		}
		else
		{
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;

		parent.refreshTrackInfoViews();
		parent.showingTrackInfo = true;
		parent.updatePlaybackControls();
		parent.showDialog(2);
	}
}
