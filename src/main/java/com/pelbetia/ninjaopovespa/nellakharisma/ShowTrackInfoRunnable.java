/*
 * Shows track info built only from the item: the title and description come from the item, and the
 * artist, album, year and shoutcast fields are blanked. It removes dialog 3, refreshes the
 * parent's views and then shows dialog 2.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio218946 parent;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio218946 parent, AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void run()
	{
		parent.removeDialog(3);
		parent.clearPendingTrackInfo();
		parent.updatePlaybackControls();

		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;

		parent.refreshTrackInfoViews();
		// The flag is set before showDialog, so anything the dialog triggers sees it as true.
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
};
