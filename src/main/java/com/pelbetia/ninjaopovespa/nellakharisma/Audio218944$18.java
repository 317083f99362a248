package com.pelbetia.ninjaopovespa.nellakharisma;

/**
 * Shows the item's title and description with every other field blank. Unlike the
 * TrackInfoListener path, access$5300 runs before the fields are set.
 */
final class Audio218944$18
  implements Runnable
{
  final Audio218944 activity;
  final AudioItem item;

  Audio218944$18(Audio218944 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio218944.access$5100(this.activity);
    Audio218944.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio218944.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
