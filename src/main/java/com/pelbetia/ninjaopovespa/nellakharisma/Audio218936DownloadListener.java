package com.pelbetia.ninjaopovespa.nellakharisma;

final class Audio218936DownloadListener implements HtmlFetchTask.DownloadListener
{
	final Audio218936 activity;
	final AudioItem item;
	Audio218936DownloadListener(Audio218936 activity_, AudioItem item_)
	{
		activity = activity_;
		item = item_;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL whose status page failed on the activity, so the
		// page is not fetched again; every other code is ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
			{
				activity.lastErrorUrl = url;
				break;
			}
		}
	}

	@Override
	public final void onDownloaded(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}
}
