/*
 * Bridges an HtmlFetchTask back to an Audio218944 screen for one AudioItem: a fetched page's
 * metadata goes to showTrackInfo together with that item, and a failed fetch may record its URL in
 * the screen's lastBadStatusUrl.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Download callback bound to one activity and item. The status page's metadata is passed on
 * together with that item.
 */
final class Audio218944DownloadListener
  implements HtmlFetchTask.DownloadListener
{
  /**
   * Both fields are fixed at construction, so each listener acts on one activity and one item
   * only.
   */
  final Audio218944 activity;
  final AudioItem item;

  Audio218944DownloadListener(Audio218944 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only these two codes keep the URL whose status page failed.
    switch (errorCode)
    {
    case HtmlFetchTask.ERROR_UNREADABLE:
    case HtmlFetchTask.ERROR_UNREACHABLE:
      this.activity.lastBadStatusUrl = url;
      break;
    // Any other code is ignored, and lastBadStatusUrl keeps its previous value.
    default:
      break;
    }
  }

}
