/*
 * Replaces dialog 3 with dialog 2 on the Audio218944 screen, filling its track fields from the
 * item alone.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Shows the item's title and description with every other field blank. Unlike the
 * TrackInfoListener path, updateSeekBar runs before the fields are set.
 */
final class Audio218944ShowTrackInfoRunnable
  implements Runnable
{
  final Audio218944 activity;
  final AudioItem item;

  Audio218944ShowTrackInfoRunnable(Audio218944 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Same start as Audio218944TrackInfoListener: dialog 3 is removed, then the pending track info
    // is cleared.
    this.activity.clearPendingTrackInfo();
    this.activity.updateSeekBar();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // The views are refreshed after every field is set and before dialog 2 is shown.
    this.activity.refreshTrackInfoViews();
    // Set before showDialog(2), as on the listener path.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
