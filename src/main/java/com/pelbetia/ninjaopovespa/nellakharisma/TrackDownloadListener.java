/*
 * Bridges HtmlFetchTask callbacks to the parent. Downloaded metadata goes with the item to
 * showTrackInfo, and a failing URL is kept only for the unreadable and unreachable error codes.
 */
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
	public final void onError(String url, int errorCode)
	{
	   	// Only these two codes keep the URL in lastBadStatusUrl. Other errors are dropped.
	   	switch (errorCode)
	   	{
		case HtmlFetchTask.ERROR_UNREADABLE:
		case HtmlFetchTask.ERROR_UNREACHABLE:
			parent.lastBadStatusUrl = url;
			break;
		default:
			break;
	   	}
	}
}
