package com.pelbetia.ninjaopovespa.nellakharisma;

final class TrackDownloadListener implements HtmlFetchTask.DownloadListener
{
	final Audio218946 parent;
	final AudioItem item;

	TrackDownloadListener(Audio218946 parent, AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata result)
	{
    	parent.showTrackInfo(item, result);
   	}

	@Override
	public final void onError(String message, int reason)
	{
	   	// Only reasons -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
	   	switch (reason)
	   	{
		case -3:
		case -1:
			parent.lastBadHtml = message;
			break;
		default:
			break;
	   	}
	}
}
