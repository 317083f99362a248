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
		// Only these two error codes keep the URL whose status page failed on the activity, so the
		// page is not fetched again; every other code is ignored.
		switch (errorCode)
		{
			case HtmlFetchTask.ERROR_UNREADABLE:
			case HtmlFetchTask.ERROR_UNREACHABLE:
			{
				activity.lastBadStatusUrl = url;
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
