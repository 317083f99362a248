package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Download callback bound to one activity and item. On success the downloaded file is passed on
 * together with that item.
 */
final class Audio218944$16
  implements HtmlFetchTask.DownloadListener
{
  final Audio218944 activity;
  final AudioItem item;

  Audio218944$16(Audio218944 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadedFile paramDownloadedFile)
  {
    Audio218944.access$3100(this.activity, this.item, paramDownloadedFile);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep their message.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.activity.downloadErrorMessage = paramString;
      break;
    // Any other code is ignored, and downloadErrorMessage keeps its previous value.
    default:
      break;
    }
  }

}
