package com.pelbetia.ninjaopovespa.nellakharisma;

final class Audio218940DownloadListener implements HtmlFetchTask.DownloadListener
{
	final Audio218940 activity;
	final AudioItem item;
	Audio218940DownloadListener(Audio218940 activity_, AudioItem item_)
	{
		activity = activity_;
		item = item_;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these two codes keep the stream's URL on the activity; other codes are
		// ignored.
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
