/*
 * Binds one AudioItem to a status page fetch. A result is shown through Audio218401.showTrackInfo
 * for that item, and a failure leaves the page's URL in the screen's lastBadStatusUrl.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Receives the track metadata for an audio item.
 *
 */
final class HtmlTrackInfoCallback implements
        HtmlFetchTask.DownloadListener {

    final Audio218401 audio;
    final AudioItem item;

    /**
     * A new callback is made for each fetch, so a late result still carries the item it was
     * requested for.
     */
    HtmlTrackInfoCallback(
            Audio218401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(
            TrackMetadata metadata) {
        // The metadata goes to Audio218401 together with the item it belongs to.
        audio.showTrackInfo(item,
                metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes store the URL in lastBadStatusUrl. Any other code is ignored.
        switch (errorCode) {
            case HtmlFetchTask.ERROR_UNREADABLE:
                // Fall through
            case HtmlFetchTask.ERROR_UNREACHABLE:
                // Remember the URL for these error codes
                audio.lastBadStatusUrl = url;
                break;
        }
    }

}
