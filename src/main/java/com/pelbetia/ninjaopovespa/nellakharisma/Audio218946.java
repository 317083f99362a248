/*
 * Binds the shared Audio218401 screen to this playlist: each override returns this screen's id
 * string, its own Audio218946_PlaylistManager class and calls, its R resources, or a callback
 * built for it. Everything this screen varies on comes from these overrides.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Playlist screen five: the Audio218401 screen on its own tracks, playlist manager and track-info
 * helpers.
 */
public class Audio218946 extends Audio218401
{
	@Override
	protected String audioId()
	{
		return "218946";
	}

	@Override
	protected Class<?> managerClass()
	{
		return Audio218946_PlaylistManager.class;
	}

	@Override
	protected PlaylistStatus managerStatus()
	{
		// getStatus is the one manager call here that takes this screen as an argument.
		return Audio218946_PlaylistManager.getStatus(this);
	}

	@Override
	protected Playlist managerPlaylist()
	{
		return Audio218946_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist)
	{
		// The current playlist is held through the manager's static calls, not in a field of this
		// screen.
		Audio218946_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected int titleRes()
	{
		return R.string.Audio218946_activity_title;
	}

	@Override
	protected int trackFilesRes()
	{
		return R.array.Audio218946_track_files;
	}

	@Override
	protected int trackTitlesRes()
	{
		return R.array.Audio218946_track_titles;
	}

	@Override
	protected int trackDescriptionsRes()
	{
		return R.array.Audio218946_track_descriptions;
	}

	@Override
	protected int trackTypesRes()
	{
		return R.array.Audio218946_track_types;
	}

	@Override
	protected HtmlFetchTask.DownloadListener htmlTrackInfoCallback(AudioItem item)
	{
		// Each callback factory returns a new object bound to this screen and the given item.
		return new TrackDownloadListener(this, item);
	}

	@Override
	protected TrackInfoListener metadataTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoLoadListener(this, item);
	}

	@Override
	protected Runnable trackInfoErrorRunnable(AudioItem item)
	{
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable noTrackInfoRunnable()
	{
		return new ShowUnableToLoadRunnable(this);
	}
}
